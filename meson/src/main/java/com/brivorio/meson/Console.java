package com.brivorio.meson;

import unnamed.ObjectChecker;
import unnamed.TransitionHolder;
import unnamed.TransitionTarget;

/**
Static settings and handlers of the player: the screen-cast port, frame-quantised time, and the Java
objects that receive transitions, the presenter view and the on-screen keyboard. Started as a gluon, it
gives the script <code>Meson.screenTransition(name)</code>: the transition handler gets the list [name],
name being the script function that gives the transition's directives (false without a handler); and
<code>Meson.presenterZoom([x, y, w, h])</code> and <code>Meson.presenterReset()</code>, handed to the presenter
handler's presenterZoom and resetPresenterTools, <code>Meson.showKeyboard(true|false)</code> and
<code>Meson.keyboardLayer(_UPPER|_LOWER|_PUNCT|_EUROPE)</code>, to the keyboard handler's showKeyboard and setKeyboardLayer
(false without a handler).
*/

public class Console implements Gluon
{
	/** port of the screen-cast server, 0 = off **/
	public static int screencastPort;

	static boolean quantized;
	static long frameMicros;

	static TransitionTarget transitionHandler;
	static TransitionHolder presenterHandler;
	static ObjectChecker keyboardHandler;

	/** when on, Blackboard.getTimeMicros gives the time of the last quantizeTimeAdvance **/
	public static void quantizeTime(boolean on)
	{
		quantized = on;
		frameMicros = System.nanoTime() / 1000;
	}

	/** starts a new frame of quantised time **/
	public static void quantizeTimeAdvance()
	{
		frameMicros = System.nanoTime() / 1000;
	}

	public static void setTransitionHandler(TransitionTarget handler)
	{
		transitionHandler = handler;
	}

	public static void setPresenterHandler(TransitionHolder handler)
	{
		presenterHandler = handler;
	}

	public static void setKeyboardHandler(ObjectChecker handler)
	{
		keyboardHandler = handler;
	}

	public void init(Blackboard blackboard) throws MesonException
	{
		blackboard.registerFunctionHandlers(new String[] {"Meson.screenTransition", "Meson.presenterZoom", "Meson.presenterReset",
			"Meson.showKeyboard", "Meson.keyboardLayer"}, this);
	}

	public void reinit(Blackboard blackboard)
	{
	}

	public void restoring(Blackboard blackboard)
	{
	}

	public void destroy(Blackboard blackboard)
	{
	}

	public Object builtIn(Blackboard blackboard, String id)
	{
		if (id == "Meson.presenterZoom")
			return presenterHandler != null && presenterHandler.presenterZoom((FastVector)blackboard.getLocal("arg", FastVector.class)) ? "true" : "false";
		if (id == "Meson.presenterReset")
			return presenterHandler != null && presenterHandler.resetPresenterTools() ? "true" : "false";
		if (id == "Meson.showKeyboard")
			return keyboardHandler != null && keyboardHandler.showKeyboard(blackboard.getLocal("arg", String.class)) ? "true" : "false";
		if (id == "Meson.keyboardLayer")
			return keyboardHandler != null && keyboardHandler.setKeyboardLayer(blackboard.getLocal("arg", String.class)) ? "true" : "false";
		FastVector transition = new FastVector(1, 1);
		transition.add(blackboard.getLocal("arg", String.class));
		return transitionHandler != null && transitionHandler.setTransition(transition) ? "true" : "false";
	}
}
