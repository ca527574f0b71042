/*
 * Plays a timeline of keys for one scene, either by jumping straight to a time or by stepping
 * forward frame by frame after prepareToPlay. stepCurrent first runs the child scripts one after
 * another, each at its own speed scale, and only after the last one finishes does it fire its own
 * keys in time order. Each key can set scene properties, start a nested script, and interpolate a
 * view and a sequence position toward a later end key. Keys that are still interpolating, or whose
 * nested script is still running, are stepped again on later frames through keyFired and
 * pendingReplay.
 */
package com.brivorio.master.runtime;

public final class ScriptRuntime {
	
	/**
	 * Set to the script being stepped after each stepCurrent call until that script finishes, and
	 * cleared when a jump or a step finishes it.
	 */
	public static ScriptRuntime activeScript = null;

	private SceneRuntime sceneRuntime;
	public String runtimeId;
	public String[] preconditions;
	public String[] endProperties;
	public ScriptRuntime[] children;
	public float[] childDurations;
	public float[] keyTimes;
	public int[] keyEnds;
	public SequenceRuntime[] sequences;
	public float[] sequencePositions;
	public String[] sequenceIds;
	public ScriptRuntime[] keyChildren;
	public ViewRuntime[] views;
	public String[][] keyProperties;
	private boolean[] keyFired;
	private boolean pendingReplay;
	private int keyCount;
	private float duration;

	public float currentTime = 0;
	/**
	 * 0 runs the children, 1 fires keys, 2 waits past the duration for running keys, and 3 is
	 * finished.
	 */
	private int playState;
	private int childIndex;
	private float speedScale;
	private int keyIndex;

	public void init(
			String id,

			SceneRuntime scene,
			String[] preconditions, String[] endProperties, ScriptRuntime[] children, float[] childDurations, float[] keyTimes, int[] keyEnds,
			SequenceRuntime[] sequences, float[] sequencePositions, String[] sequenceIds, ScriptRuntime[] keyChildren, ViewRuntime[] views, String[][] keyProperties) {

		runtimeId = id;
		sceneRuntime = scene;
		keyCount = keyTimes.length;

		this.preconditions = preconditions;
		this.endProperties = endProperties;
		this.children = children;
		this.childDurations = childDurations;
		this.keyTimes = keyTimes;
		this.keyEnds = keyEnds;
		this.sequences = sequences;
		this.sequencePositions = sequencePositions;
		this.sequenceIds = sequenceIds;
		this.keyChildren = keyChildren;
		this.views = views;
		this.keyProperties = keyProperties;
		keyFired = new boolean[keyCount];
		// The last key time is the base length, and the loops that stop at the first later key
		// rely on keyTimes being in ascending order.
		duration = keyCount == 0 ? 0 : keyTimes[keyTimes.length - 1];
	}

	public final void dispose() {
		if (sequences != null) {
			for (int i = 0; i < sequences.length; ++i)
			{
				if (sequences[i] != null) sequences[i].reset();
			}
		}
		// An empty keyTimes array leaves keyCount and duration at zero, so the disposed script has
		// no keys to apply.
		init("", null, null, null, null, null, new float[0], null, null, null, null, null, null, (String[][]) null);
	}

	public boolean jumpCurrent(float t) {

		if (!testPreconditions()) return false;
		sceneRuntime.resetProperties(this);
		if (t < 0) t = 0;
		resetKeyStates();

		// jump children to their end

		if (children != null) {
			int k = 0;
			while (k < children.length) {
				children[k].jumpCurrent(children[k].getDuration());
				k++;
			}
		}

		// Replays every key at or before t in reset mode, so properties are set and nested scripts
		// jump to the time elapsed since their key.
		for (keyIndex = 0; keyIndex < keyCount && keyTimes[keyIndex] <= t; ++keyIndex) applyKey(keyIndex, 0, t, true);
		if (t >= duration) {
			if (pendingReplay) playState = 2; else {
				applyProperties();
				playState = 3;
				activeScript = null;
			}
		}
		else playState = 1;
		currentTime = t;
		sceneRuntime.notifyListeners(this);
		return true;
	}

	public void jumpToEnd() {
		jumpCurrent(getDuration());
	}

	public boolean prepareToPlay() {
		if (!testPreconditions()) {
			playState = 3;
			return false;
		}
		sceneRuntime.resetProperties(this);
		currentTime = 0;
		playState = 0;
		resetKeyStates();
		if (children != null) for (childIndex = 0; childIndex < children.length; ++childIndex) {
			ScriptRuntime child = children[childIndex];
			speedScale = 1.0f;
			// Scales the child's time to fit its target length: a 2 s child with a 4 s target gets
			// about 0.4999. The 0.001 keeps a zero target from dividing by zero, and a negative
			// target keeps normal speed.
			if (childDurations[childIndex]>=0) speedScale = child.getDuration() / (0.001f + (childDurations[childIndex]));
			// Stops at the first child whose preconditions pass; the later children are prepared
			// in stepCurrent.
			if (child.prepareToPlay()) break;
		}
		sceneRuntime.notifyListeners(this);
		return true;
	}

	public ScriptRuntime getActiveChild() {
		if (playState == 0 && children != null && childIndex < children.length) return children[childIndex];
		return null;
	}

	public boolean stepCurrent(float timeStep) {

		boolean done = false;

		if (playState == 3)
		{
			activeScript=null;
			return true;
		}
		if (playState == 0) {
			if (children != null) {
				boolean newChild = false;
				while (childIndex < children.length) {
					ScriptRuntime child = children[childIndex];
					// The first child was already prepared by prepareToPlay, so only the children
					// after it are prepared here.
					if (newChild) {
						speedScale = 1.0f;
						if (childDurations[childIndex]>=0) speedScale = child.getDuration() / (0.001f + childDurations[childIndex]);
						if (!child.prepareToPlay()) {
							childIndex++;
							continue;
						}
					}
					if (!child.stepCurrent(timeStep * speedScale)) {
						return false;
					}
					newChild = true;
					childIndex++;
				}
			}
			// The step that finishes the last child is not added to currentTime, so the keys start
			// from zero.
			resetKeyStates();
			playState = 1;
			currentTime = 0;
			keyIndex = 0;
		} else currentTime += timeStep;

		if (pendingReplay) { // step keys that are still running
			// Cleared before re-stepping so that applyKey sets it again only if some key is still
			// running.
			pendingReplay = false;
			for (int i = 0; i < keyIndex; ++i) {
				if (keyFired[i]) applyKey(i, timeStep, currentTime, false);
			}
		}

		if (playState == 1) {
			while (keyIndex < keyCount && keyTimes[keyIndex] <= currentTime) applyKey(keyIndex++, 0, currentTime, false);
		}

		if (currentTime >= duration) {
			if (pendingReplay) playState = 2; else {
				applyProperties();
				playState = 3;
				done = true;
			}
		}
		sceneRuntime.notifyListeners(this);
		if (playState == 3) activeScript = null; else activeScript = this;
		return done;
	}

	public boolean testPreconditions() {
		if (preconditions != null) {
			// Entries come in key, value pairs, and a trailing odd entry is ignored. A missing
			// property reads as an empty string, so an expected empty value matches an unset key.
			for (int i = 1; i < preconditions.length; i += 2) {
				if (!sceneRuntime.getProperty(preconditions[i - 1]).equals(preconditions[i])) return false;
			}
		}
		return true;
	}

	public void applyProperties() {
		if (endProperties != null) {
			for (int i = 1; i < endProperties.length; i += 2) sceneRuntime.setProperty(endProperties[i - 1], endProperties[i]);
		}
	}
	private boolean isComputingDuration = false;

	public float getDuration() {

		float duration = this.duration;
		// The flag stops endless recursion when a script is nested in itself, returning the base
		// duration on re-entry. A 3 s nested script on a key at 2 s extends the duration to 5 s.
		if (!isComputingDuration && keyChildren != null) try {
			isComputingDuration = true;
			for (int i = 0; i < keyCount; ++i) if (keyChildren[i] != null) {
				float childEnd = keyChildren[i].getDuration() + keyTimes[i];
				if (childEnd > duration) duration = childEnd;
			}
		} finally {
			isComputingDuration = false;
		}

		return duration;
	}

	private final void resetKeyStates() {
		for (int i = 0; i < keyCount; ++i) keyFired[i] = false;
		pendingReplay = false;
	}

	private final boolean applyKey(int index, float timeStep, float timeAtKey, boolean isReset) {

		boolean running = false;
		float tstart = keyTimes[index];
		int index2;
		float t,alpha=0f;

		// Apply properties only on the first application of the key, not on later steps
		if (timeStep==0f && keyProperties != null && keyProperties[index] != null) {
			String[] props = keyProperties[index];
			for (int i = 1; i < props.length; i += 2) sceneRuntime.setProperty(props[i - 1], props[i]);
		}

		// A nested script keeps the key running until its own stepCurrent reports that it is done.
		if (keyChildren != null) {
			ScriptRuntime child = keyChildren[index];
			if (child != null) {
				running = true;
				if (isReset) child.jumpCurrent(timeAtKey - tstart);
				else if (timeStep==0f) child.prepareToPlay(); 
				else if (child.stepCurrent(timeStep)) running = false;
			}
		}

		// Compute alpha for in between interpolation
		alpha=0f;
		t=0f;
		index2 = keyEnds[index];
		// keyEnds gives the key where interpolation ends; a start at 1 s, an end at 3 s and a time
		// of 2 s give alpha 0.5. A zero span leaves alpha at 1.
		if (index2 > index) { t = keyTimes[index2] - tstart; alpha = 1; }
		if (t>0) {  
			alpha = (timeAtKey - tstart) / t;
			if (alpha > 1) alpha = 1.0f;
		}
		if (index2 > index && alpha < 1) running = true; 

	
		if (views != null) { // interpolate views
			ViewRuntime v0 = views[index], v1;
			if (v0 != null) {
				v1 = (index2 > index) ? views[index2] : null;
				// At or before the start, or with no end view, the start view is applied as is;
				// between the two keys, a new interpolated view is built.
				if (v1 == null || alpha<=0) v0.apply(); else
				if (alpha >= 1) v1.apply(); else {
					ViewRuntime vr = new ViewRuntime();
					vr.setScene(sceneRuntime);
					vr.setInterpolated(v0, v1, alpha).apply();
				}
			}
		}


		if (sequences != null) { // position sequences
			SequenceRuntime sequence = sequences[index];
			float position = sequencePositions != null ? sequencePositions[index] : 0;
			String seqId = sequenceIds != null ? sequenceIds[index] : null;
			if (sequence != null) {
				// A sequence id wins over a position; otherwise the position moves toward the end
				// key's value, so 0 to 10 at alpha 0.5 gives 5.
				if (seqId != null)  sequence.setCurrentID(seqId); else sequence.setCurrentP(position+ alpha*((index2>index && sequencePositions!=null ? sequencePositions[index2]: position) -position));
			}
		}

		// Marks the key to be stepped again on the next stepCurrent call.
		if (running) {
			pendingReplay = true;
			keyFired[index] = true;
			return true;
		}
		keyFired[index] = false;
		return false;
	}
}
