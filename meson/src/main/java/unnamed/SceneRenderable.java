/*
 * Builds and draws a whole scene with OpenGL. The constructor wraps each ObjectRuntime in an
 * ObjectRenderable, registers as a scene listener and picks GPU vertex buffers or client-side
 * arrays. On its first call, renderPass allocates one interleaved float buffer holding every
 * vertex, plus optional shared index buffers, and uploads them. Later calls upload again only
 * after notifyListeners reports a change, then point the GL vertex, normal and texcoord arrays at
 * the data and draw TriangleGroups either in sorted order or node by node. renderPass must run
 * before genBuffer, setOcclusionQuery, projectBounds and projectCorners, because they use the GL2
 * it stores.
 */
package unnamed;

import com.brivorio.master.runtime.MaterialRuntime;
import com.brivorio.master.runtime.ObjectRuntime;
import com.brivorio.master.runtime.SceneRuntime;
import com.brivorio.meson.Blackboard;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.gl.MesonGLApplet;
import com.brivorio.meson.scene.MesonScene;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

public class SceneRenderable implements Renderable {
    /**
     * Static, so it applies to every instance: when true, the sorted opaque path draws a
     * depth-only pre-pass before the color pass.
     */
    public static boolean shaderPassEnabled = false;
    private ShaderProgram shaderProgram;
    /**
     * Static. When true, the constructor builds sortedRenderables and renderPass draws from that
     * array; when false, renderPass calls each node's renderOpaque/renderAlpha instead.
     */
    public static boolean sortingEnabled = true;
    /**
     * Raw Vector that this class only reads; every element is cast to
     * ObjectRenderable.TriangleGroup, so any other type throws ClassCastException during sorting
     * or drawing.
     */
    public Vector renderables = new Vector();
    public ObjectRenderable.TriangleGroup[] sortedRenderables;
    /**
     * Backing list for getTextureIndex; a name's position here fixes its index.
     */
    public Vector textureNames = new Vector();
    /**
     * Cleared by notifyListeners; while false and sortingEnabled is set, the next renderPass
     * recomputes sort keys and sorts again.
     */
    private boolean sortedValid = false;
    public static boolean debugEnabled = false;
    public boolean useVertexBuffers = true;
    public boolean useClientArrays = false;
    public static final float unitScale = 1f;
    /**
     * Chooses the byte order of the direct buffers built for GL from the JVM's reported CPU
     * endianness.
     */
    public static final boolean bigEndian = System.getProperty("sun.cpu.endian").equals("big");
    public MesonGLApplet applet;
    public MesonGLApplet.BatchState renderContext;
    public MesonScene MaterialScene;
    public SceneRuntime sceneRuntime;
    public Blackboard blackboard;
    public ShaderProgram viewState;

    private ObjectRuntime[] objectRuntimes;
    private MaterialRuntime[] materialRuntimes;
    private ObjectRenderable[] nodes;
    private FloatBuffer interleavedBuffer;
    private FloatBuffer normalBuffer;
    private FloatBuffer texCoordBuffer;
    /**
     * Copied from applet.floorNormalY at the start of every renderPass.
     */
    public float lodScale;

    /**
     * Names of changed ObjectRuntimes, added by notifyListeners and cleared at the end of
     * renderPass.
     */
    public HashSet invalidatedStates = new HashSet();
    /**
     * Set by notifyListeners; renderPass uploads the vertices again and then clears it.
     */
    private boolean stateDirty = false;

    private int[] vertexBufferIds;
    /**
     * Sum of countVertices over all nodes, computed once when the interleaved buffer is first
     * allocated; it sizes both the vertex upload and the color array.
     */
    private int vertexTotal = 0;
    /**
     * Stored by renderPass; genBuffer, setOcclusionQuery and the projection helpers use it, so
     * calling them earlier finds it null.
     */
    private GL2 gl;

    /**
     * Scene bounding box. Only minX starts at MAX_VALUE and the other five start at 0, until
     * uploadVertices resets all six; nothing else in this class writes them after the nodes
     * collect vertices.
     */
    public float minX = Float.MAX_VALUE;
    public float maxX;
    public float minY;
    public float maxY;
    public float minZ;
    public float maxZ;
    /**
     * Filled in initScene from the scene data's viewLeft value.
     */
    public float boundsRadius;

    /**
     * Compared with the scene camera at each renderPass to set cameraMoved, then overwritten with
     * the current position.
     */
    public float lastCameraX;
    public float lastCameraY;
    public float lastCameraZ;
    private boolean cameraMoved = false;
    private int visibleCount = -1;

    public boolean occlusionQueries;
    public int[] queryIds;
    /**
     * Every buffer id made by genBuffer is pushed here, so getBufferIds can report all of them.
     */
    public IntStack bufferPool = new IntStack();

    /**
     * Three floats per vertex. It is allocated on the first client-array pass and copied into
     * colorBuffer on every such pass.
     */
    public float[] vertexColors;
    private FloatBuffer colorBuffer;
    private boolean hasTransparent;
    /**
     * Saved from renderPass so renderDepthSorted can repeat passes with the same value.
     */
    private boolean projectionFlag;
    private MeshBatcher compositor;
    /**
     * One-element holders for the shared opaque and alpha index buffer ids; 0 means not generated
     * yet.
     */
    private int[] indexBufferIds = new int[1];
    private int[] altIndexBufferIds = new int[1];

    public SceneRenderable(Blackboard blackboard, MesonGLApplet applet, MesonGLApplet.BatchState renderContext, MesonScene MaterialScene,
                           boolean useVertexBuffers, boolean keepVertexBuffers) {
        // If the scene has no runtime, the constructor returns before initScene, so nodes stays
        // null; that is why every public method checks sceneRuntime first.
        this.blackboard = blackboard;
        this.applet = applet;
        this.renderContext = renderContext;
        this.MaterialScene = MaterialScene;
        sceneRuntime = MaterialScene.getRuntime();

        if (sceneRuntime == null) {
            System.err.println("***** MesonGLSceneRenderable created with sceneRuntime==null, likely the bug in the application logic.");
            return;
        }

        // Both branches copy useVertexBuffers. In mt mode useElementArray follows the global
        // constant, otherwise it follows useVertexBuffers. Because useElementArray is static, the
        // last renderable constructed sets it for all of them.
        if (MesonApplet.mtMode) {
            ObjectRenderable.useElementArray = MesonGLApplet.USE_COMMON_ELEMENT_ARRAY;
            this.useVertexBuffers = useVertexBuffers;
        } else {
            ObjectRenderable.useElementArray = useVertexBuffers;
            this.useVertexBuffers = useVertexBuffers;
        }

        // Must run before hasTransparentNodes, which iterates the nodes built here.
        initScene();

        hasTransparent = hasTransparentNodes();

        // transparent nodes fall back to client-side arrays unless buffers are forced
        if (!keepVertexBuffers && hasTransparent) {
            this.useVertexBuffers = false;
            useClientArrays = true;
            ObjectRenderable.useElementArray = false;
        }

        // Sorts whatever groups are in renderables at this point. sortedValid stays false, so
        // unless FRONT_TO_BACK is on, the first renderPass recomputes sort keys and sorts again.
        if (sortingEnabled)
            sortedRenderables = sortByDepth(renderables);
    }

    /**
     * Shared scratch for genBuffer, so a returned id must be copied out before the next call.
     */
    private int[] tempBufferId = new int[1];

    /**
     * Generates one GL buffer name on the stored context and records it in bufferPool before
     * returning it.
     */
    public int genBuffer() {
        gl.glGenBuffers(1, tempBufferId, 0);
        bufferPool.push(tempBufferId[0]);
        return tempBufferId[0];
    }

    public int[] getBufferIds() {
        if (sceneRuntime == null) return new int[0];
        return bufferPool.toArray();
    }

    /**
     * Creates one ObjectRenderable per ObjectRuntime, each getting the full materials array and a
     * reference back to this renderable. It then registers this object as a listener on the scene
     * runtime.
     */
    private final void initScene() {
        if (debugEnabled)
            System.out.println((System.currentTimeMillis() % 100000) / 1000.0 + "MesonGLSceneRenderable.init: this.sceneRuntime=" + sceneRuntime);

        materialRuntimes = sceneRuntime.getMaterials();

        if (debugEnabled)
            System.out.println((System.currentTimeMillis() % 100000) / 1000.0 + "MesonGLSceneRenderable.init: Materials Count " + materialRuntimes.length);

        objectRuntimes = sceneRuntime.getObjects();

        if (debugEnabled)
            System.out.println("MesonGLSceneRenderable.init: Objects Count " + objectRuntimes.length);

        if (debugEnabled)
            System.out.println("MesonGLSceneRenderable.HEAP:  " + Runtime.getRuntime().totalMemory() / 1024L / 1024L);

        nodes = new ObjectRenderable[objectRuntimes.length];

        for (int i = 0; i < objectRuntimes.length; i++) {
            nodes[i] = new ObjectRenderable(applet, this, null, objectRuntimes[i], materialRuntimes);
        }

        sceneRuntime.addListener(this);

        boundsRadius = MaterialScene.getSceneData().viewLeft;
        if (debugEnabled)
            System.out.println();
    }

    /**
     * In mt or safe mode occlusion queries stay off whatever the flag says. A single query id is
     * generated the first time they are enabled and kept for later toggles.
     */
    public void setOcclusionQuery(boolean flag) {
        if (sceneRuntime == null)
            return;

        if (MesonApplet.mtMode || MesonApplet.safeMode) {
            occlusionQueries = false;
            return;
        }

        occlusionQueries = flag;

        if (occlusionQueries && queryIds == null) {
            queryIds = new int[1];
            gl.glGenQueries(1, queryIds, 0);
        }
    }

    /**
     * Sums countAlpha over all nodes, which is the same total as countSecondIndices, and also
     * stores it in visibleCount.
     */
    public int logCurrentElementCount() {
        if (sceneRuntime == null)
            return 0;
        visibleCount = 0;

        for (int i = 0; i < nodes.length; i++)
            visibleCount += nodes[i].countAlpha();

        return visibleCount;
    }

    /**
     * Returns true at the first node whose hasReflective answers true. The constructor uses the
     * answer to decide whether to fall back to client arrays.
     */
    public boolean hasTransparentNodes() {
        if (sceneRuntime == null)
            return false;

        for (int i = 0; i < nodes.length; i++)
            if (nodes[i].hasReflective())
                return true;

        return false;
    }

    /**
     * Returns true at the first node reporting hasNormalMap; false if there are none.
     */
    public boolean hasFlaggedNodes() {
        if (sceneRuntime == null)
            return false;

        for (int i = 0; i < nodes.length; i++)
            if (nodes[i].hasNormalMap())
                return true;

        return false;
    }

    /**
     * Total of countOpaque over all nodes. Callers reserve three ints per unit, so a total of 100
     * gives a 300-int, 1200-byte index buffer.
     */
    private final int countFirstIndices() {
        int i = 0;

        for (int j = 0; j < nodes.length; j++)
            i += nodes[j].countOpaque();

        return i;
    }

    /**
     * Total of countAlpha over all nodes, used to size the alpha index buffer the same way.
     */
    private final int countSecondIndices() {
        int i = 0;

        for (int j = 0; j < nodes.length; j++)
            i += nodes[j].countAlpha();

        return i;
    }

    public void renderPass(GL2 gl, boolean renderOpaque, boolean renderAlpha, boolean perNodePass, float depth, boolean transparentPass, ShaderProgram viewState, boolean projection) {
        if (sceneRuntime == null)
            return;

        // Kept for the helpers that run outside a pass and for genBuffer during the uploads below.
        this.gl = gl;

        this.projectionFlag = projection;

        // Once this switch to client arrays happens it is not reversed anywhere in this class; a
        // vertex buffer created earlier stays allocated but is no longer bound.
        if (!projection && hasTransparent && !transparentPass) {
            useVertexBuffers = false;
            useClientArrays = true;
            ObjectRenderable.useElementArray = false;
        }

        cameraMoved = lastCameraX != MaterialScene.cameraX || lastCameraY != MaterialScene.cameraY || lastCameraZ != MaterialScene.cameraZ;
        lastCameraX = MaterialScene.cameraX;
        lastCameraY = MaterialScene.cameraY;
        lastCameraZ = MaterialScene.cameraZ;

        this.viewState = viewState;
        // Both use the bounds from the previous upload; on the very first pass they run before
        // uploadVertices has reset them.
        computeFrustumBounds();
        computeDepthRange();

        // combinedMatrix is static and feeds the FRONT_TO_BACK depth sort below, so without
        // OM_CULLING that sort uses whatever was captured last, or zeros.
        if (MesonGLApplet.OM_CULLING)
            captureCombinedMatrix(gl);

        lodScale = applet.floorNormalY;

        // Runs only on the first pass. For example, 1000 vertices give 1000<<3 = 8000 floats, and
        // <<2 gives 32000 bytes; views starting at bytes 12 and 24 expose the normal and texcoord
        // parts of the same memory.
        if (interleavedBuffer == null) {
            vertexTotal = 0;

            for (int i = 0; i < nodes.length; i++)
                vertexTotal += nodes[i].countVertices();

            // interleaved layout: 3 position, 3 normal, 2 texcoord floats per vertex
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect((vertexTotal << 3) << 2);
            byteBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            interleavedBuffer = byteBuffer.asFloatBuffer();
            byteBuffer.position(12);
            normalBuffer = byteBuffer.slice().asFloatBuffer();
            byteBuffer.position(24);
            texCoordBuffer = byteBuffer.slice().asFloatBuffer();
            // The initial upload also creates the vertex buffer id when vertex buffers are in use.
            uploadVertices(gl, true);

            // Opaque indices go into indexBufferIds even when their count is 0. Alpha indices get
            // a buffer only when there are some, so otherwise altIndexBufferIds[0] stays 0 and
            // binding it later binds nothing. The final unbind stops the last filled buffer from
            // staying bound.
            if (MesonGLApplet.USE_COMMON_ELEMENT_ARRAY) {
                int i = countFirstIndices();
                fillIndexBuffer(gl, IntBuffer.allocate(i * 3), indexBufferIds, i, false);
                int j = countSecondIndices();

                if (j > 0)
                    fillIndexBuffer(gl, IntBuffer.allocate(j * 3), altIndexBufferIds, j, true);

                gl.glBindBuffer(GL2.GL_ELEMENT_ARRAY_BUFFER, 0);

                if (SceneRenderable.debugEnabled)
                    System.out.println("gl.glBindBuffer( gl.GL_ELEMENT_ARRAY_BUFFER, 0 )");
            }
        }

        // Set by notifyListeners. Vertices are collected again with initial=false and uploaded
        // again.
        if (stateDirty) {
            uploadVertices(gl, false);
            stateDirty = false;
        }

        // With a buffer bound, the pointer calls below take byte offsets into it; with 0 bound,
        // they take the client-side FloatBuffers.
        if (useVertexBuffers)
            gl.glBindBuffer(34962, vertexBufferIds[0]);
        else
            gl.glBindBuffer(GL2.GL_ARRAY_BUFFER, 0);

        gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);

        // Stride 32 bytes is 8 floats per vertex; position starts at offset 0, the normal at 12
        // and the texcoord at 24, matching the allocation layout.
        if (useVertexBuffers)
            gl.glVertexPointer(3, 5126, 32, 0L);
        else
            gl.glVertexPointer(3, 5126, 32, interleavedBuffer);

        gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);

        if (useVertexBuffers) {
            gl.glNormalPointer(5126, 32, 12L);
        } else
            gl.glNormalPointer(5126, 32, normalBuffer);

        gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);

        if (useVertexBuffers) {
            gl.glTexCoordPointer(2, 5126, 32, 24L);
        } else
            gl.glTexCoordPointer(2, 5126, 32, texCoordBuffer);

        // Color data is three tightly packed floats per vertex, stride 12 bytes. applyContext runs
        // before vertexColors is copied into the direct buffer, so anything it changes is in this
        // pass's copy.
        if (useClientArrays) {
            if (vertexColors == null) {
                vertexColors = new float[vertexTotal * 3];
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexTotal * 3 << 2);
                byteBuffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
                colorBuffer = byteBuffer.asFloatBuffer();
            }

            applyContext(renderContext);
            colorBuffer.rewind();
            colorBuffer.put(vertexColors);
            colorBuffer.rewind();
            gl.glColorPointer(3, 5126, 12, colorBuffer);
        }

        // Each node's group flags are cleared before drawing whenever occlusion queries are on.
        if (occlusionQueries)
            for (int i = 0; i < nodes.length; i++)
                nodes[i].clearGroupFlags();

        // Depths are recomputed against combinedMatrix on every pass. The array is reallocated
        // only when the number of groups changed, then sorted by TriangleGroup's natural ordering.
        if (MesonGLApplet.FRONT_TO_BACK) {
            if (sortedRenderables == null || sortedRenderables.length != renderables.size())
                sortedRenderables = new ObjectRenderable.TriangleGroup[renderables.size()];

            for (int i = 0; i < renderables.size(); i++) {
                ObjectRenderable.TriangleGroup triangleGroup = (ObjectRenderable.TriangleGroup) renderables.elementAt(i);
                triangleGroup.computeDepth(combinedMatrix);
                sortedRenderables[i] = triangleGroup;
            }

            Arrays.sort(sortedRenderables);
            sortedValid = true;

            for (int i = 0; i < sortedRenderables.length; i++) {
                ObjectRenderable.TriangleGroup triangleGroup = sortedRenderables[i];
            }
        } else if (sortingEnabled && !stateDirty && !sortedValid) {
            for (int i = 0; i < renderables.size(); i++)
                ((ObjectRenderable.TriangleGroup) renderables.elementAt(i)).computeSortKey();

            sortedRenderables = sortByDepth(renderables);
            sortedValid = true;
        }

        // previous holds the last group drawn. With perNodePass, a group breaks the batch when it
        // is the first one or cannot merge with that previous group.
        if (sortingEnabled && sortedValid) {
            ObjectRenderable.TriangleGroup previous = null;

            if (renderOpaque) {
                if (MesonGLApplet.USE_COMMON_ELEMENT_ARRAY) {
                    gl.glBindBuffer(34963, indexBufferIds[0]);
                }

                // The shader is loaded and compiled once, on first use. The depth pre-pass writes
                // no color; the color pass then writes no depth and no alpha, disables the
                // capability turned off below, and draws under GL_LEQUAL so fragments matching the
                // pre-pass depth pass the test. The previous depth function is read before it is
                // changed and restored afterwards.
                if (shaderPassEnabled) {
                    applet.glslShader.unbind();

                    if (shaderProgram == null) {
                        shaderProgram = new ShaderProgram(applet.saveDrawable);
                        shaderProgram.load("shaders/DefShaderFragment.glsl");
                        shaderProgram.compile();
                    }

                    // depth-only pre-pass, then color pass with GL_LEQUAL
                    shaderProgram.bind();
                    gl.glColorMask(false, false, false, false);
                    renderNodes(gl);
                    shaderProgram.unbind();
                    applet.glslShader.bind();
                    gl.glColorMask(true, true, true, false);
                    gl.glDepthMask(false);
                    gl.glDisable(2960);
                    gl.glGetIntegerv(2932, savedDepthFunc, 0);
                    gl.glDepthFunc(515);

                    for (int i = 0; i < sortedRenderables.length; i++) {
                        ObjectRenderable.TriangleGroup group = sortedRenderables[i];

                        // A group draws when its depth equals the requested depth, or, in a
                        // transparent pass, when its depth is non-zero and its object casts
                        // shadows. With depth 0 and no transparent pass, only groups at exactly 0
                        // draw.
                        if (group.depth == depth || transparentPass && group.depth != 0.0F && group.objectRuntime.castShadow) {
                            boolean breakBatch = perNodePass && (previous == null || !group.canMerge(previous));
                            group.owner.renderGroup(renderContext, gl, group, false, breakBatch, group.depth);
                            previous = group;
                        }
                    }

                    gl.glDepthFunc(savedDepthFunc[0]);
                    gl.glDepthMask(true);
                    gl.glEnable(2960);
                } else if (MesonApplet.mtMode && MesonGLApplet.SHADOW_ON_MT && transparentPass) {
                    renderNodes(gl);
                } else {
                    for (int i = 0; i < sortedRenderables.length; i++) {
                        ObjectRenderable.TriangleGroup group = sortedRenderables[i];

                        if (group.depth == depth || transparentPass && group.depth != 0.0F && group.objectRuntime.castShadow) {
                            boolean breakBatch = perNodePass && (previous == null || !group.canMerge(previous));
                            group.owner.renderGroup(renderContext, gl, group, false, breakBatch, group.depth);
                            previous = group;
                        }
                    }
                }
            } else {
                MesonScene MaterialScene = renderContext.scene;

                // The element buffer is unbound because the compositor receives the client-side
                // interleaved buffer. Groups are taken in renderables order and only alpha ones
                // are passed on; compositor.sort orders the collected triangles before drawing.
                if (MesonScene.forceBetaPass) {
                    if (MesonGLApplet.USE_COMMON_ELEMENT_ARRAY) {
                        gl.glBindBuffer(34963, 0);
                    }

                    gl.glEnable(GL2.GL_BLEND);
                    gl.glDepthMask(false);

                    if (compositor == null)
                        compositor = new MeshBatcher(applet, renderContext.scene, blackboard);

                    compositor.begin(gl, interleavedBuffer, viewState, applet.getWidth(), applet.getHeight());

                    for (int i = 0; i < sortedRenderables.length; i++) {
                        ObjectRenderable.TriangleGroup group = (ObjectRenderable.TriangleGroup) renderables.elementAt(i);

                        if (group.alpha) {
                            group.owner.forEachTriangle(gl, group, compositor);
                        }
                    }

                    compositor.sort();
                    compositor.draw(gl, renderContext);
                } else {
                    // Resets the shared static stateApplied flag before the alpha groups are drawn
                    // with the alpha index buffer bound.
                    ObjectRenderable.stateApplied = false;

                    if (MesonGLApplet.USE_COMMON_ELEMENT_ARRAY) {
                        gl.glBindBuffer(34963, altIndexBufferIds[0]);
                    }

                    for (int i = 0; i < sortedRenderables.length; i++) {
                        ObjectRenderable.TriangleGroup group = sortedRenderables[i];

                        boolean breakBatch = perNodePass && (previous == null || !group.canMerge(previous));
                        group.owner.renderGroup(renderContext, gl, group, true, breakBatch, group.depth);
                    }
                }
            }
        } else {
            // Unsorted fallback: every node draws its own opaque and alpha parts, as selected by
            // the two flags.
            if (renderOpaque) {
                for (int i = 0; i < nodes.length; i++) {
                    nodes[i].renderOpaque(renderContext, gl, perNodePass, depth, transparentPass);
                }
            }

            if (renderAlpha) {
                for (int i = 0; i < nodes.length; i++) {
                    nodes[i].renderAlpha(renderContext, gl, perNodePass, depth);
                }
            }
        }

        // Names recorded by notifyListeners stay visible for exactly one renderPass.
        invalidatedStates.clear();

        // Unbinds the element buffer so later GL code does not read indices from it.
        if (useVertexBuffers) {
            gl.glBindBuffer(34963, 0);
        }
    }

    /**
     * renderDepthSorted zeroes depthKeyCount and then sorts only the first depthKeyCount entries
     * after each node's recordAlpha has run, so valid keys are expected in that prefix.
     */
    public float[] depthKeys = new float[1024];
    public int depthKeyCount;
    public int[] savedDepthFunc = new int[1];

    /**
     * Walks the sorted keys from largest to smallest and skips keys below 0.004 and repeats of the
     * last key used. Keys [0.002, 0.5, 0.5, 0.8] give passes for 0.8 and then 0.5. Each key gets a
     * depth-only renderPass and then a color pass under GL_LEQUAL, using the viewState and
     * projection flag from the last renderPass.
     */
    public void renderDepthSorted(GL2 gl, boolean renderAlpha) {
        if (sceneRuntime == null)
            return;

        depthKeyCount = 0;

        for (int i = 0; i < nodes.length; i++)
            nodes[i].recordAlpha();

        Arrays.sort(depthKeys, 0, depthKeyCount);

        float f = -1.0F;

        for (int i = depthKeyCount - 1; i >= 0; i--) {
            float f2 = depthKeys[i];

            if (!(f2 < 0.004F) && f2 != f) {
                gl.glColorMask(false, false, false, false);
                renderPass(gl, true, renderAlpha, true, f2, false, viewState, projectionFlag);
                gl.glColorMask(true, true, true, true);
                gl.glGetIntegerv(2932, savedDepthFunc, 0);
                gl.glDepthFunc(515);
                renderPass(gl, true, renderAlpha, true, f2, false, viewState, projectionFlag);
                gl.glDepthFunc(savedDepthFunc[0]);
                f = f2;
            }
        }
    }

    /**
     * Draws nothing when the shared index buffer has not been created yet. The batch is reset,
     * filled by every node and flushed once, so all batched draws are issued together at the end.
     */
    public void renderNodes(GL2 gl) {
        if (sceneRuntime == null)
            return;

        if (MesonGLApplet.USE_COMMON_ELEMENT_ARRAY) {
            if (indexBufferIds[0] == 0)
                return;

            gl.glBindBuffer(34963, indexBufferIds[0]);
        }

        ObjectRenderable.resetBatch();

        for (int i = 0; i < nodes.length; i++)
            nodes[i].drawBatched(gl);

        ObjectRenderable.flushBatch(gl);
    }

    /**
     * Each node writes its indices at offset j and returns the next free offset, so nodes fill the
     * buffer back to back. For i = 50 the upload is 150 ints, or 600 bytes. The buffer is left
     * bound on return.
     */
    private final void fillIndexBuffer(GL2 gl, IntBuffer intBuffer, int[] indexBufferIds, int i, boolean alphaIndices) {
        intBuffer.rewind();
        int j = 0;

        for (int k = 0; k < nodes.length; k++)
            j = nodes[k].fillIndexBuffer(intBuffer, j, alphaIndices);

        intBuffer.rewind();

        if (indexBufferIds[0] == 0)
            indexBufferIds[0] = genBuffer();

        gl.glBindBuffer(34963, indexBufferIds[0]);
        gl.glBufferData(34963, i * 3 << 2, intBuffer, GL2.GL_STATIC_DRAW);
        GraphicMemoryTracker.instance.trackBuffer(gl, indexBufferIds[0], i * 3 << 2, this.getClass());
    }

    /**
     * The six bounds are reset to extremes before the nodes write into the interleaved buffer. The
     * GPU copy reuses one buffer id and gets its whole store, vertexTotal*32 bytes, re-specified
     * on each call. Only minY and maxY are then published to static MesonScene fields, so the last
     * renderable to upload sets them.
     */
    private final void uploadVertices(GL2 gl, boolean initial) {
        minZ = Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        minX = Float.MAX_VALUE;
        maxZ = -3.4028235E38F;
        maxY = -3.4028235E38F;
        maxX = -3.4028235E38F;
        interleavedBuffer.rewind();
        int i = 0;

        for (int j = 0; j < nodes.length; j++)
            i = nodes[j].collectVertices2(interleavedBuffer, i, initial);

        interleavedBuffer.rewind();

        if (useVertexBuffers) {
            if (vertexBufferIds == null) {
                vertexBufferIds = new int[1];
                vertexBufferIds[0] = genBuffer();
            }

            gl.glBindBuffer(34962, vertexBufferIds[0]);
            gl.glBufferData(34962, vertexTotal << 3 << 2, interleavedBuffer, GL2.GL_STATIC_DRAW);
            GraphicMemoryTracker.instance.trackBuffer(gl, vertexBufferIds[0], vertexTotal << 3 << 2, this.getClass());
        }

        MesonScene.globalMinY = minY;
        MesonScene.globalMaxY = maxY;
    }

    /**
     * Passes the batch state to each node's updateChromeBrightness.
     */
    private final void applyContext(MesonGLApplet.BatchState state) {
        for (int i = 0; i < nodes.length; i++)
            nodes[i].updateChromeBrightness(state);
    }

    /**
     * Calls discardReflectionGroups2 on every node.
     */
    public void refreshNodes() {
        if (sceneRuntime == null)
            return;

        for (int i = 0; i < nodes.length; i++)
            nodes[i].discardReflectionGroups2();
    }

    /**
     * Shared scratch output for the transformPoint calls in the depth methods.
     */
    private float[] projectedPoint = new float[3];

    /**
     * Visits the 8 bounding-box corners: each loop variable starts at the min bound and switches
     * to the max bound after its first turn. It keeps the x and z of the corners nearest and
     * farthest in view-space z and passes them, both with minY, to computeDepthOffset, whose
     * result goes into horizonTerm.
     */
    private final void computeFrustumBounds() {
        float f = Float.MAX_VALUE;
        float f2 = -3.4028235E38F;
        float f3 = 0.0F;
        float f4 = 0.0F;
        float f5 = 0.0F;
        float f6 = 0.0F;

        // visit the 8 corners of the bounding box
        float f7 = this.minX;

        for (int i = 0; i < 2; i++) {
            float f8 = this.minY;

            for (int j = 0; j < 2; j++) {
                float f9 = this.minZ;

                for (int k = 0; k < 2; k++) {
                    Matrix34.transformPoint(f7, f8, f9, MaterialScene.viewMatrix, projectedPoint, 0);
                    float f10 = projectedPoint[2];

                    if (f10 > f2) {
                        f2 = f10;
                        f5 = f9;
                        f6 = f7;
                    }

                    if (f10 < f) {
                        f = f10;
                        f3 = f9;
                        f4 = f7;
                    }

                    f9 = this.maxZ;
                }

                f8 = this.maxY;
            }

            f7 = this.maxX;
        }

        MaterialScene.horizonTerm = MaterialScene.computeDepthOffset(f4, this.minY, f3, f6, this.minY, f5);
    }

    /**
     * Transforms the point at the box's x and z centre, on its minY face, and returns its
     * view-space z.
     */
    public float getCenterDepth() {
        if (sceneRuntime == null)
            return 0.0F;

        Matrix34.transformPoint((this.minX + this.maxX) / 2.0F, this.minY, (this.minZ + this.maxZ) / 2.0F, MaterialScene.viewMatrix, projectedPoint, 0);

        return projectedPoint[2];
    }

    /**
     * Same 8-corner walk as computeFrustumBounds. It stores the largest view-space z in
     * MaterialScene.maxZ and the smallest in minZ, and returns the largest.
     */
    public float computeDepthRange() {
        if (sceneRuntime == null)
            return 0.0F;

        float f = -3.4028235E38F;
        float f2 = Float.MAX_VALUE;
        float f3 = this.minX;

        for (int i = 0; i < 2; i++) {
            float f4 = this.minY;

            for (int j = 0; j < 2; j++) {
                float f5 = this.minZ;

                for (int k = 0; k < 2; k++) {
                    Matrix34.transformPoint(f3, f4, f5, MaterialScene.viewMatrix, projectedPoint, 0);
                    float f6 = projectedPoint[2];

                    if (f6 > f)
                        f = f6;

                    if (f6 < f2)
                        f2 = f6;

                    f5 = this.maxZ;
                }

                f4 = this.maxY;
            }

            f3 = this.maxX;
        }

        MaterialScene.maxZ = 1.0F * f;
        MaterialScene.minZ = f2;
        return MaterialScene.maxZ;
    }

    /**
     * Scratch arrays reused by projectBounds and projectCorners, so the two calls are not
     * reentrant.
     */
    private GLU glu = new GLU();
    private double[] projectionMatrix = new double[16];
    private double[] modelviewMatrix = new double[16];
    private int[] viewport = new int[4];
    private double[] projectedResult = new double[4];

    /**
     * Projects the 8 corners, with z negated, through the matrices and viewport current on the
     * stored GL context, and writes x, y, width, height into bounds. Low edges clamp to 0 and high
     * edges to size-1; x from -20 to 700 on a 640-wide view gives x 0 and width 639.
     */
    public boolean projectBounds(float[] bounds) {
        if (gl == null)
            return false;

        gl.glGetDoublev(2982, modelviewMatrix, 0);
        gl.glGetDoublev(2983, projectionMatrix, 0);
        gl.glGetIntegerv(2978, viewport, 0);
        double d = 3.4028234663852886E38;
        double d2 = -3.4028234663852886E38;
        double d3 = 3.4028234663852886E38;
        double d4 = -3.4028234663852886E38;
        double d5 = this.minX;

        for (int i = 0; i < 2; i++) {
            double d6 = this.minY;

            for (int j = 0; j < 2; j++) {
                double d7 = this.minZ;

                for (int k = 0; k < 2; k++) {
                    glu.gluProject(d5, d6, -d7, modelviewMatrix, 0, projectionMatrix, 0, viewport, 0, projectedResult, 0);

                    if (projectedResult[0] < d)
                        d = projectedResult[0];

                    if (projectedResult[0] > d2)
                        d2 = projectedResult[0];

                    if (projectedResult[1] < d3)
                        d3 = projectedResult[1];

                    if (projectedResult[1] > d4)
                        d4 = projectedResult[1];

                    d7 = this.maxZ;
                }

                d6 = this.maxY;
            }

            d5 = this.maxX;
        }

        int width = applet.getWidth();
        int height = applet.getHeight();

        if (d >= 0.0)
            bounds[0] = (float) d;
        else
            bounds[0] = 0.0F;

        if (d3 >= 0.0)
            bounds[1] = (float) d3;
        else
            bounds[1] = 0.0F;

        if (d2 >= width)
            d2 = width - 1;

        if (d4 >= height)
            d4 = height - 1;

        bounds[2] = (float) (d2 - bounds[0]);
        bounds[3] = (float) (d4 - bounds[1]);
        return true;
    }

    /**
     * x and y need at least 8 slots. Corner index is 4*xi + 2*yi + zi, where each of xi, yi, zi is
     * 0 for the min bound and 1 for the max bound.
     */
    public boolean projectCorners(float[] x, float[] y) {
        if (gl == null)
            return false;

        gl.glGetDoublev(2983, projectionMatrix, 0);
        gl.glGetDoublev(2982, modelviewMatrix, 0);
        gl.glGetIntegerv(2978, viewport, 0);
        int i = 0;
        double d = this.minX;

        for (int j = 0; j < 2; j++) {
            double d2 = this.minY;

            for (int k = 0; k < 2; k++) {
                double d3 = this.minZ;

                for (int l = 0; l < 2; l++) {
                    glu.gluProject(d, d2, -d3, modelviewMatrix, 0, projectionMatrix, 0, viewport, 0, projectedResult, 0);
                    x[i] = (float) projectedResult[0];
                    y[i++] = (float) projectedResult[1];
                    d3 = this.maxZ;
                }

                d2 = this.maxY;
            }

            d = this.maxX;
        }

        return true;
    }

    /**
     * Only ObjectRuntime changes count; anything else is ignored. A change forces a vertex
     * re-upload and a re-sort on the next renderPass, and its name stays in invalidatedStates
     * until that pass ends; repeated names are stored once.
     */
    public void notifyListeners(Object changedNode) {
        if (sceneRuntime == null)
            return;

        if (changedNode instanceof ObjectRuntime) {
            if (debugEnabled)
                System.out.println("-------- currentStateChanged " + ((ObjectRuntime) changedNode).name + " this=" + this);

            stateDirty = true;
            sortedValid = false;
            invalidatedStates.add(((ObjectRuntime) changedNode).name);
        }
    }

    /**
     * Sorts a copy, so the Vector itself keeps its order, using the elements' natural ordering;
     * elements must be Comparable or Arrays.sort throws.
     */
    private final ObjectRenderable.TriangleGroup[] sortByDepth(Vector vector) {
        Object[] objects = vector.toArray();
        Arrays.sort(objects);
        ObjectRenderable.TriangleGroup[] renderables = new ObjectRenderable.TriangleGroup[objects.length];
        int i = 0;

        for (int j = 0; j < objects.length; j++) {
            renderables[j] = (ObjectRenderable.TriangleGroup) objects[j];

            if (j == 0)
                i++;
            else if (!renderables[j].canMerge(renderables[j - 1]))
                i++;
        }

        return renderables;
    }

    /**
     * Returns a 1-based position, adding unknown names at the end: the first name gets 1, and
     * asking again for it still returns 1.
     */
    public int getTextureIndex(String string) {
        int i = textureNames.indexOf(string);

        if (i == -1) {
            textureNames.add(string);
            i = textureNames.indexOf(string);
        }

        return i + 1;
    }

    /**
     * Static scratch shared by all instances; combinedMatrix and modelviewOut are overwritten on
     * each capture.
     */
    private static float[] savedProjection = new float[16];
    private static float[] savedModelview = new float[16];
    private static int[] savedMatrixMode = new int[1];
    public static float[] combinedMatrix = new float[16];
    public static float[] modelviewOut = new float[16];

    /**
     * Reads two matrices and the current matrix mode, switches mode, multiplies by the second
     * matrix and reads the product into combinedMatrix. It then loads the first matrix back and
     * restores the mode, so only combinedMatrix keeps the product.
     */
    public static float[] captureCombinedMatrix(GL2 gl) {
        gl.glGetFloatv(2983, savedProjection, 0);
        gl.glGetFloatv(2982, savedModelview, 0);
        gl.glGetIntegerv(2976, savedMatrixMode, 0);
        gl.glMatrixMode(5889);
        gl.glMultMatrixf(savedModelview, 0);
        gl.glGetFloatv(2983, combinedMatrix, 0);
        gl.glLoadMatrixf(savedProjection, 0);
        gl.glMatrixMode(savedMatrixMode[0]);
        return combinedMatrix;
    }

    /**
     * Returns the shared static array, which the next call overwrites.
     */
    public static float[] captureModelviewMatrix(GL2 gl) {
        gl.glGetFloatv(2982, modelviewOut, 0);
        return modelviewOut;
    }

    /**
     * Prints indices i, i+4, i+8, i+12 on each line, so the column-major array appears row by row.
     */
    public static void dumpMatrix(String string) {
        System.out.println(string);
        System.out.println(combinedMatrix[0] + " " + combinedMatrix[4] + " " + combinedMatrix[8] + " " + combinedMatrix[12]);
        System.out.println(combinedMatrix[1] + " " + combinedMatrix[5] + " " + combinedMatrix[9] + " " + combinedMatrix[13]);
        System.out.println(combinedMatrix[2] + " " + combinedMatrix[6] + " " + combinedMatrix[10] + " " + combinedMatrix[14]);
        System.out.println(combinedMatrix[3] + " " + combinedMatrix[7] + " " + combinedMatrix[11] + " " + combinedMatrix[15]);
        System.out.println();
    }
}
