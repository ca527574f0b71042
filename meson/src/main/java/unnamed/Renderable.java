package unnamed;

/**
 * Listens to a SceneRuntime: notifyListeners is told of each changed part (a ViewRuntime,
 * ObjectRuntime or ObjectRuntime[], MaterialRuntime, LightRuntime, SceneRuntime, ScriptRuntime
 * or SequenceRuntime).
 */
public interface Renderable {

	public void notifyListeners(Object state);
}
