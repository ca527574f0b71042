package com.brivorio.meson;

/**
A plug-in that adds script functions to a Blackboard: <code>init</code> registers its names with
<code>registerFunctionHandlers</code>, and a script call of one of them reaches <code>builtIn</code>
with the identical registered String.
*/

public interface Gluon
{
	public void init(Blackboard blackboard) throws MesonException;

	public void reinit(Blackboard blackboard);

	public void restoring(Blackboard blackboard);

	public void destroy(Blackboard blackboard);

	public Object builtIn(Blackboard blackboard, String id) throws Exception;
}
