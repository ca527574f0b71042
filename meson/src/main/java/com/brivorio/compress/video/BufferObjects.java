/*
 * Keeps static, process-wide state for OpenGL buffer objects on one GL2 context. Buffers are
 * created on demand, reused from a pool matched by exact byte size, and deleted only when
 * flushPendingDeletes runs. setContext must receive a context before any allocation or write, and
 * passing null drops every pool, queue and mapping without deleting GL objects. bufferSizes counts
 * each created buffer, pooled or in use, until its deletion is flushed. Buffers can also be
 * registered and mapped for CUDA, with a map from device pointer back to buffer id.
 */
package com.brivorio.compress.video;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.opengl.GL2;

import unnamed.GraphicMemoryTracker;

public class BufferObjects {
	
	private static GL2 gl = null;

	private static Vector pooledBuffers = new Vector();
	
	/**
	 * Scratch array reused as the out-parameter of glGenBuffers.
	 */
	private static int [] nameBuffer = new int[1];
	
	private static CUDA_Adapter cudaAdapter = new CUDA_Adapter();
	private static Hashtable cudaMappings = new Hashtable();
	
	private static Hashtable bufferSizes = new Hashtable();
	
	private static int bufferTarget;
	private static int bufferUsage = GL2.GL_DYNAMIC_DRAW;
	
	private static Vector pendingDeletes = new Vector();
	private static Vector pendingCudaFrees = new Vector();
	
	private static class PooledBuffer {
		public int bufferId;
		public int size;
		
		public PooledBuffer(int id, int size) {
			this.bufferId = id;
			this.size = size;
		}
	}
	
	public static void setContext(GL2 p_gl) {
		if (p_gl==null) {
			gl = null;
			pooledBuffers = new Vector();
			nameBuffer = new int[1];
			cudaAdapter = new CUDA_Adapter();
			cudaMappings = new Hashtable();
			bufferSizes = new Hashtable();
			pendingDeletes = new Vector();
			pendingCudaFrees = new Vector();			
		} else {
			gl = p_gl;
			bufferTarget = GL2.GL_PIXEL_UNPACK_BUFFER;
			
			// Without pixel buffer objects or geometry shaders, CUDA is switched off for the whole
			// process through CUDA_Adapter's static flag.
			if (!gl.isExtensionAvailable("GL_ARB_pixel_buffer_object")) {
				if (CUDA_Adapter.available) {
					System.err.println("CUDA Acceleration is disabled as OpenGL doesn't support GL_ARB_pixel_buffer_object extension");
				}
				CUDA_Adapter.setCudaEnabled(false);
			}
			
			if (!gl.isExtensionAvailable("GL_EXT_geometry_shader4")) {
				if (CUDA_Adapter.available) {
					System.err.println("CUDA Acceleration is disabled as GPU doesn't support CUDA");
				}
				CUDA_Adapter.setCudaEnabled(false);
			}
		}
	}
	
	public static GL2 getGL() {
		return gl;
	}
	
	/**
	 * Must run with the context usable, since it issues glDeleteBuffers. It also drops the size
	 * entry so totalBufferBytes stops counting the buffer, then frees the queued CUDA device
	 * memory.
	 */
	public static void flushPendingDeletes() {
		while (!pendingDeletes.isEmpty()) {
			Integer bufferId = (Integer)pendingDeletes.firstElement();
			gl.glDeleteBuffers(1, new int[]{bufferId}, 0);

			GraphicMemoryTracker.instance.untrackBuffer(bufferId);
			pendingDeletes.remove(bufferId);
			bufferSizes.remove(bufferId);
		}

		while (!pendingCudaFrees.isEmpty()) {
			Integer bufferId = (Integer)pendingCudaFrees.firstElement();
			cudaAdapter.freeDevice(bufferId);
			pendingCudaFrees.remove(bufferId);
		}
	}
	
	public static int totalBufferBytes() {
		int tot = 0;
		Enumeration e = bufferSizes.keys();
		while (e.hasMoreElements()) {
			tot += (Integer)bufferSizes.get(e.nextElement());
		}
		return tot;
	}
	
	public static void queueCudaFree(int bufferId) {
		pendingCudaFrees.add(new Integer(bufferId));
	}
	public static CUDA_Adapter getCudaAdapter() {
		return cudaAdapter;
	}

	/**
	 * Reuses the first pooled buffer whose byte size matches exactly, otherwise creates one with
	 * undefined contents. For example, allocIntBuffer(256) asks for 1024 bytes and takes a pooled
	 * 1024-byte buffer if there is one.
	 */
	public static int allocBuffer(int size) {
		for (int i=0; i<pooledBuffers.size(); i++) {
			PooledBuffer pb = (PooledBuffer)pooledBuffers.elementAt(i);
			if (pb.size == size) {
				pooledBuffers.remove(pb);
				return pb.bufferId;
			}
		}
		gl.glGenBuffers(1, nameBuffer, 0);
		int bufId = nameBuffer[0];
		gl.glBindBuffer(bufferTarget, bufId);
		gl.glBufferData(bufferTarget, size, null, bufferUsage);
		
		GraphicMemoryTracker.instance.trackBuffer(gl, bufId, size, BufferObjects.class);
		bufferSizes.put(new Integer(bufId), new Integer(size));
		
		return bufId;
	}
	
	public static int allocByteBuffer(int size) {
		return allocBuffer(size);
	}

	public static int allocShortBuffer(int size) {
		return allocBuffer(size << 1);
	}
	
	public static int allocIntBuffer(int size) {
		return allocBuffer(size << 2);
	}
	
	public static void addPooledBuffer(int bufId, int size) { 
		PooledBuffer pb = new PooledBuffer(bufId, size);
		pooledBuffers.add(pb);
	}
	
	/**
	 * Releasing only returns the buffer to the pool; the GL object stays alive and stays counted
	 * in bufferSizes.
	 */
	public static void releaseBuffer(int bufId, int size) {
		addPooledBuffer(bufId, size);
	}

	public static void releaseShortBuffer(int bufId, int arrayShorts) {
		addPooledBuffer(bufId, arrayShorts << 1);
	}

	public static void releaseIntBuffer(int bufId, int arrayInts) {
		addPooledBuffer(bufId, arrayInts << 2);
	}
	
	/**
	 * Removes the buffer from the pool if it is there and queues it, so the GL delete happens
	 * later in flushPendingDeletes.
	 */
	public static void discardBuffer(int bufferId) {
		boolean inPool = false;
		for (int i=0; i<pooledBuffers.size(); i++) {
			PooledBuffer pb = (PooledBuffer)pooledBuffers.elementAt(i);
			if (pb.bufferId == bufferId) {
				pooledBuffers.remove(pb);
				inPool = true;
				break;
			}
		}
		// delay delete until flushPendingDeletes
		pendingDeletes.add(new Integer(bufferId));
	}
	

// bind to buffer and write ints/shorts/bytes directly to gl buffer
	
	public static void writeInts(int bufId, int ofsInInts, int [] data, int fromInt, int numInt) {
		// Offsets and counts are in ints and are turned into bytes. For example, ofsInInts 10 and
		// numInt 4 write 16 bytes starting at byte 40.
		gl.glBindBuffer(bufferTarget, bufId);
		gl.glBufferSubData(bufferTarget, ofsInInts << 2, numInt << 2, IntBuffer.wrap(data, fromInt, numInt));
	}

	public static void writeShorts(int bufId, int ofsInShorts, short [] data, int fromShort, int numShort) {
		gl.glBindBuffer(bufferTarget, bufId);
		gl.glBufferSubData(bufferTarget, ofsInShorts << 1, numShort << 1, ShortBuffer.wrap(data, fromShort, numShort));
	}

	public static void writeBytes(int bufId, int ofsInBytes, byte [] data, int fromByte, int numBytes) {
		gl.glBindBuffer(bufferTarget, bufId);
		gl.glBufferSubData(bufferTarget, ofsInBytes, numBytes, ByteBuffer.wrap(data, fromByte, numBytes));
	}
	
	
	
// CUDA Mappings
	
	public static int registerAndMapCuda(int bufferId) {
		return mapCudaBuffer(bufferId, true);
	}
	
	/**
	 * The returned device pointer is stored against the buffer id so that unmapCudaBuffer accepts
	 * either one.
	 */
	public static int mapCudaBuffer(int bufferId, boolean register) {
		if (register) {
			cudaAdapter.cudaGLRegisterBufferObject(bufferId);
		}
		int cudaPtr = cudaAdapter.cudaGLMapBufferObject(bufferId);
		cudaMappings.put(new Integer(cudaPtr), new Integer(bufferId));
		return cudaPtr;
	}
	
	public static void unmapAndUnregisterCuda(int bufferId) {
		unmapCudaBuffer(bufferId, true);
	}
	
	public static void unmapCudaBuffer(int bufferOrCudaId, boolean unregister) {
		int bufferId = bufferOrCudaId;
		// A value found in the map is a device pointer and is translated to its buffer id; any
		// other value is used as the buffer id itself.
		Integer mapped = (Integer)cudaMappings.get(new Integer(bufferOrCudaId));
		if (mapped!=null)
			bufferId = mapped.intValue();
		
		cudaAdapter.cudaGLUnmapBufferObject(bufferId);
		if (unregister) {
			cudaAdapter.cudaGLUnregisterBufferObject(bufferId);
		}
	}

	
	public static void bindBuffer(int bufId) {
		// Texture unit 0 is left with no 2D texture bound before the buffer is bound to the unpack
		// target.
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		gl.glBindBuffer(bufferTarget, bufId);
	}
	
	
// cleanup

	public static void discardAllPooled() {
		// discardBuffer removes the entry from the pool
		while (!pooledBuffers.isEmpty()) {
			discardBuffer(((PooledBuffer)pooledBuffers.elementAt(0)).bufferId);
		}
	}
}
