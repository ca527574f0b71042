package com.brivorio.meson.gl;

import com.brivorio.master.runtime.ScriptRuntime;
import com.brivorio.meson.FastVector;
import com.brivorio.meson.MesonApplet;
import com.brivorio.meson.StringPair;
import com.brivorio.meson.raster.RasterGLHook;
import com.brivorio.meson.scene.MesonScene;
import java.util.Vector;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLEventListener;

import unnamed.PresentationSettings;
import unnamed.TransitionTarget;
import unnamed.TouchRippleEffect;
import unnamed.FrameBufferObject;
import unnamed.GpuTimer;
import unnamed.Displayable;

public class MesonGLApplet extends MesonApplet implements PresentationSettings, GLEventListener, RasterGLHook, Displayable, TransitionTarget{

	private static String      cachedRendererName = null;
	private static boolean     initialized = false;
	private static FrameBufferObject sharedFBO;
	private static int frameCounter;
	private static float sharedScale;
	private Vector fboPool = new Vector<>();
	private static int frameIndex;
	private float alphaLevel;
	private float lastSceneY;

	private float   cameraX;
	private float   cameraY;
	private float   cameraZ;
	private boolean dragging;
	public  static int SWITCH_TO_FAST_RENDERING_COUNTER;
	private GLCapabilities          capabilities;
	private GLAutoDrawable          drawable;
	private FrameBufferObject       bgShader;
	private MesonScene              scene;
	private StringPair              floorShaderPair; // 触摸屏状态      true/false
	private StringPair              floorInvShaderPair; // 触摸点个数     n
	private StringPair              fragmentShaderPair; // 坐标数组       FastVector
	private StringPair              alphaShaderPair; // 主触摸点X      X
	private StringPair              blurShaderPair; // 主触摸点Y      Y
	public static boolean           isWindows = System.getProperty("os.name").startsWith("Windows");
	public static boolean           USE_TOUCHEFFECT = false; // 是否启用自定义触屏效果
	private TouchRippleEffect       touchEffects[] = new TouchRippleEffect[10]; // 0是主触摸点，1-9是剩余
	private MesonGLWhiteboard       whiteboard2;
	public boolean                  debugTiming=false;
	private GpuTimer                cameraHelper;
	private double                  totalGpuTime;
	private static float            gammaTable[][] = new float[10][256];

	public  GLAutoDrawable saveDrawable;
	public  FastVector     queue = new FastVector(128, 128);
	public  int     queueCount;

	private boolean wasTouchActive=false; // 前一帧触摸屏幕状态
	private boolean touchWasDown[] = new boolean[10]; // 前一帧多点触屏状态
	private boolean touchActive[] = new boolean[10]; // 当前帧是否处于触摸，0号点是主触摸，1-9是剩余

	private final void updateTouchEffects() {
		if ((!MesonGLApplet.USE_TOUCHEFFECT) && (this.scene == null || ScriptRuntime.activeScript != null)) {
			MesonApplet.fastRendering=false;
			return;
		}
		// All five pairs are created together, so one null check covers them.
		if (this.floorShaderPair == null) {
			this.floorShaderPair      = super.runtime.newStringPair("Display.Primary", ".press");
			this.floorInvShaderPair   = super.runtime.newStringPair("Display.Primary", ".multiTouch");
			this.alphaShaderPair      = super.runtime.newStringPair("Display.Primary", ".mouseX");
			this.blurShaderPair       = super.runtime.newStringPair("Display.Primary", ".mouseY");
			this.fragmentShaderPair   = super.runtime.newStringPair("Display.Primary", ".mtTouches");
		}
		int touchPointCount = ((Double)super.runtime.getGlobal(this.floorInvShaderPair, Double.class)).intValue(); // 多点触摸点数
		boolean touchDown;
		// Any multi-touch count counts as pressed, whatever ".press" says.
		if (touchPointCount > 0) { // 多点触屏则强制认为是触摸中
			touchDown = true;
		}
		else { // 否则从触屏状态判断
			touchDown = ((String)super.runtime.getGlobal(this.floorShaderPair, String.class)).equals("true");
		}
		if (MesonGLApplet.USE_TOUCHEFFECT) {
			// 清空所有状态，按照有效点数重新设置
			for (int i = 0; i < touchActive.length; i++)
				touchActive[i] = (i<touchPointCount);
			if (touchPointCount > 1) { // 剩余触摸点存在时，创建effect
				for (int i = 1; i < touchPointCount; ++i) {
					if (this.touchEffects[i] == null)
						this.touchEffects[i] = new TouchRippleEffect(i, super.runtime, this.saveDrawable, this.getWidth(), this.getHeight());
				}
			}
			// Fetched only in multi-touch mode, the only branch that reads it.
			FastVector arrStulasiCoord = null;
			if (touchPointCount > 0)
				arrStulasiCoord = (FastVector)super.runtime.getGlobal(this.fragmentShaderPair, null);
			// Walks effect slots from 0 and stops at the first empty one, so a null slot ends the
			// pass even if later slots are filled.
			for (int i = 0; this.touchEffects[i] != null; ++i) {
				if (touchDown) { // 如果触摸的话，记录主点和剩余点的轨迹
					if (touchPointCount > 0) { // 多点触屏模式
						// Coordinates are interleaved as x,y pairs. For example, point 2 reads
						// entries 4 and 5. A point whose pair is incomplete is ended like an
						// inactive one.
						if (i < touchPointCount && 2*i+1 < arrStulasiCoord.size()) { // 剩余点
							int x = ((Double)arrStulasiCoord.get(2*i)).intValue(); // x和y各占一个坐标
							int y = ((Double)arrStulasiCoord.get(2*i+1)).intValue();
							if (this.touchWasDown[i])
								this.touchEffects[i].extendTrail(null, x, y, super.frameTime);
							else
								this.touchEffects[i].beginTrail(null, x, y, super.frameTime);
							this.touchWasDown[i] = true; // 记录之前的触摸状态（用于判断是否需要extend）
						}
						else { // 结束对应点的动画
							if (this.touchWasDown[i])
								this.touchEffects[i].mouseReleased(null);
							this.touchWasDown[i] = false;
						}
					}
					else { // touchPointCount=0说明是单点触屏
						// In single-touch mode every slot follows the same position and uses the
						// shared previous state, not the per-point flags.
						int x = ((Double)super.runtime.getGlobal(this.alphaShaderPair, Double.class)).intValue();
						int y = ((Double)super.runtime.getGlobal(this.blurShaderPair, Double.class)).intValue();
						if (this.wasTouchActive)
							this.touchEffects[i].extendTrail(null, x, y, super.frameTime);
						else
							this.touchEffects[i].beginTrail(null, x, y, super.frameTime);
					}
				}
				else {
					if (this.wasTouchActive)
						this.touchEffects[i].mouseReleased(null);
					this.touchWasDown[i] = false;
				}
			}
		}
		// Updated only after the loop, so the loop above still sees the previous frame's touch
		// state when choosing between beginning and extending a trail.
		this.wasTouchActive = touchDown;

		// 针对触摸屏防抖的代码段
		if ((MesonGLApplet.USE_TOUCHEFFECT) && (this.scene == null || ScriptRuntime.activeScript != null)) {
			MesonApplet.fastRendering=false;
			return;
		}
		if (this.wasTouchActive) {
			this.scene.update();
			if (!this.dragging) {
				this.syncSceneBounds();
			} else {
				// 几者只要有一个变了，就说明拖动中，则降分辨率防止卡顿
				boolean bMove = (this.alphaLevel == this.scene.viewAngleX && this.lastSceneY == this.scene.viewAngleY && this.cameraX == this.scene.viewOffsetX && this.cameraY == this.scene.viewOffsetY && this.cameraZ == this.scene.viewDistance) ? false : true;
				if (bMove) {
					if (MesonApplet.fastRendering) { // 已处于降分辨率状态
						SWITCH_TO_FAST_RENDERING_COUNTER = 0;
						this.syncSceneBounds();
					}
					else {
						// The counter is static and shared by all instances. It is reset only on
						// release, on reaching 3, or while fast rendering is already on.
						SWITCH_TO_FAST_RENDERING_COUNTER ++;
						if (SWITCH_TO_FAST_RENDERING_COUNTER >= 3) { // 连续3次拖动，则降分辨率
							MesonApplet.fastRendering=true; // 拖动中降分辨率，防止卡顿
							SWITCH_TO_FAST_RENDERING_COUNTER=0;
							this.syncSceneBounds();
						}
					}
				} else { // 不拖动
					this.dragging = false;
					MesonApplet.fastRendering=false; // 非拖动中使用大分辨率
				}
			}
		} else {
			this.dragging = false;
			MesonApplet.fastRendering=false; // 非拖动中使用大分辨率
			SWITCH_TO_FAST_RENDERING_COUNTER=0;
		}
	}

	private final void findOpaqueTileIndex() {
		int width = this.getWidth();
		int height = this.getHeight();
		if (MesonGLApplet.isWindows) {
			// Relaxes the full-width test by one pixel. For example, in an 800-wide window a
			// 799-wide sprite at x 0 still qualifies.
			--width;
		}
		// Scans from the last queued sprite and keeps the first match. If none matches, frameIndex
		// keeps its previous value.
		for (int i = this.queueCount - 1; i >= 0; --i) {
			SpriteDraw sprite = (SpriteDraw) this.queue.get(i);
			//粗略判断是否有透明
			//1.不透明 2.覆盖全屏 3.缩放为1
			if (sprite.alpha == 255 && !sprite.raster.imageHasAlpha() && (!sprite.raster.isSolidColor() || sprite.raster.getSolidColor() >> 24 == 255) && sprite.x <= 0.0f && sprite.y <= 0.0f && sprite.x + sprite.raster.getWidth() >= width && sprite.y + sprite.raster.getHeight() >= height && sprite.scale == 1.0f) {
				frameIndex = i;
				return;
			}
		}
	}

}
