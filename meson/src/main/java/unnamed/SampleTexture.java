/*
 * Builds a 32×32×3 RGBA float texture of jittered sample offsets and uploads it to texture unit 6.
 * generate runs fillData, which resets index and writes every float of data through addSample,
 * then upload, which hands the array to OpenGL as a 3D texture, or as a 2D one when
 * MesonApplet.useTexture2D is set.
 */
package unnamed;

import com.brivorio.meson.MesonApplet;

import java.nio.FloatBuffer;
import java.util.Random;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

public class SampleTexture {

	private int size       = 32;
	private int cellCount  = size*size; //1024
	private int gridCols   = 3;
	private int gridRows   = 2;
	/**
	 * Six cells split the unit square into 3 columns by 2 rows, and two cells share a texel,
	 * giving cellsPerLayer/2 = 3 layers.
	 */
	private int cellsPerLayer = gridCols*gridRows;
	private float cellWidth = 1.0f / gridCols;
	private float cellHeight = 1.0f / (float)gridRows;

	/**
	 * 32*32*6*2 = 12288 floats, exactly three layers of RGBA texels.
	 */
	private float data[] = new float[size*size*cellsPerLayer*2];

	private GL2 gl;
	private int textures[];

	private Random random = new Random();
	/**
	 * Next free slot in data; it reaches 12288 once fillData finishes.
	 */
	public int index = 0;

	/**
	 * textures must hold at least two names, since only textures[1] is bound.
	 */
	public SampleTexture(GL2 gl, int textures[]) {
		this.gl       = gl;
		this.textures = textures;
	}

	public void generate() {
      fillData();
      upload();
	}

	public void fillData() {
		index = 0;

		// Cells are counted along the rows, top row (row 1) first; each texel pairs cell c in red
		// and green with cell c+1 in blue and alpha, so the six cells fill the three layers.
		for(int cell=0; cell<cellsPerLayer; cell+=2) {

				for(int x=0; x<size; x++)
					for(int y=0; y<size; y++) {
                        addSample(gridRows-1-cell/gridCols,cell%gridCols);
                        addSample(gridRows-1-(cell+1)/gridCols,(cell+1)%gridCols);
					}

		}
	}

    // Stores one jittered sample of the given grid cell, mapped onto the unit disc and shifted into [0,1]
    private final void addSample(int row,int col) {
        // In 2D mode the cell is ignored and both floats are uniform values in [0,1).
        if (MesonApplet.useTexture2D) {
            data[index++] = random.nextFloat();
            data[index++] = random.nextFloat();
        } else {
            // u spans the cell's column third and v its row half; for row 1, col 0, u lies in
            // [0,1/3) and v in [0.5,1).
            float u = col*cellWidth+cellWidth*(random.nextFloat());
            float v = row*cellHeight+cellHeight*(random.nextFloat());
            // u becomes the angle and sqrt(v) the radius, spreading samples evenly by area;
            // u=0.25, v=0.64 gives ts=0, tt=0.8, stored as (0.5, 0.9).
            float ts = (float)((Math.sqrt(v)*Math.cos(Math.PI*2*u)));
            float tt = (float)((Math.sqrt(v)*Math.sin(Math.PI*2*u)));

            data[index++] = (1.0f+ts)/2.0f;
            data[index++] = (1.0f+tt)/2.0f;
        }
    }

	public void upload() {
      gl.glActiveTexture(GL.GL_TEXTURE6);

      if (MesonApplet.useTexture2D) {
      gl.glEnable(GL.GL_TEXTURE_2D);
      gl.glBindTexture(GL.GL_TEXTURE_2D,textures[1]);
      gl.glTexParameterf(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
      gl.glTexParameterf(GL.GL_TEXTURE_2D,GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
      gl.glTexParameterf(GL.GL_TEXTURE_2D,GL2.GL_TEXTURE_WRAP_R, GL.GL_REPEAT);
      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
      // This reads 32*32*4 floats from the array, the first layer.
      gl.glTexImage2D(GL.GL_TEXTURE_2D,0,GL.GL_RGBA,size,size,0,GL.GL_RGBA,GL.GL_FLOAT,
                        FloatBuffer.wrap(data));
      } else {
      gl.glEnable(GL2.GL_TEXTURE_3D);
      gl.glBindTexture(GL2.GL_TEXTURE_3D,textures[1]);
      gl.glTexParameterf(GL2.GL_TEXTURE_3D,GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
      gl.glTexParameterf(GL2.GL_TEXTURE_3D,GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
      gl.glTexParameterf(GL2.GL_TEXTURE_3D,GL2.GL_TEXTURE_WRAP_R, GL.GL_REPEAT);
      gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);
      gl.glTexParameteri(GL2.GL_TEXTURE_3D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
      // Depth is one layer per cell pair; NEAREST filtering keeps each sample unblended.
      gl.glTexImage3D(GL2.GL_TEXTURE_3D,0,GL.GL_RGBA,size,size,cellsPerLayer/2,0,GL.GL_RGBA,
      			GL.GL_FLOAT,FloatBuffer.wrap(data));
      }
      if (MesonApplet.useTexture2D)
        GraphicMemoryTracker.instance.trackTexture2D(gl,0,size,size,4,getClass());
      else
        GraphicMemoryTracker.instance.trackTexture3D(gl,0,size,size,(cellsPerLayer/2),4,getClass());
      gl.glDisable(GL2.GL_TEXTURE_3D);
	}

}
