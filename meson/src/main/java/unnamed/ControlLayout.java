package unnamed;

/**
 * Stores the rectangles of the known image controls and tracks whether they changed.
 */
public class ControlLayout {
   /** Set by setReversed(), cleared by setForward(). */
   private boolean reversed;
   /** Last requested output width. */
   private int viewWidth;
   /** Last requested output height. */
   private int viewHeight;
   /** Canonical control resource names used as incoming update keys. */
   private String[] controlNames = {
           "Image.CtrlBar", "Image.Reset", "Image.Label_Reset", "Image.Move", "Image.Label_Move",
           "Image.Turn", "Image.Label_Turn", "Image.Zoom", "Image.Label_Zoom",
           "Image.Measure", "Image.Label_Measure", "Image.ZoomSlider"
   };

   /** While set, consumeDirty() leaves the dirty flag set. */
   private boolean persistent = false;
   /** Dirty flag used by renderers/controllers to avoid unnecessary rebuilds. */
   private boolean dirty = false;

   /** Left coordinates per slot. */
   private float[] lefts = new float[6];
   /** Top coordinates per slot. */
   private float[] tops = new float[6];
   /** Right coordinates per slot. */
   private float[] rights = new float[6];
   /** Bottom coordinates per slot. */
   private float[] bottoms = new float[6];

   /** Returns true when the reversed mode is selected. */
   public boolean isReversed() {
      // The flag is changed only by setForward() and setReversed(), and either change also raises
      // dirty.
      return this.reversed;
   }

   /** Returns true if the provided name is one of the known control resources. */
   public boolean isControlName(String name) {
      // name must not be null, since equals is called on it. Label, bar and slider names count as
      // known here even though updateControl() stores nothing for them.
      for(int index = 0; index < this.controlNames.length; ++index) {
         if(name.equals(this.controlNames[index])) {
            return true;
         }
      }

      return false;
   }

   /** Stores the rectangle of a known control in its slot(s). */
   public void updateControl(String name, float left, float top, float right, float bottom) {
      //--- Reset, Move and Turn map to slots 0..2.
      if(name.equals(this.controlNames[1])) {
         // Only Reset, Move, Turn, Measure and Zoom store geometry. Other names, known or not, are
         // ignored and leave dirty unchanged.
         this.setSlot(0, left, top, right, bottom);
      } else if(name.equals(this.controlNames[3])) {
         this.setSlot(1, left, top, right, bottom);
      } else if(name.equals(this.controlNames[5])) {
         this.setSlot(2, left, top, right, bottom);
      //--- Measure maps to slot 5.
      } else if(name.equals(this.controlNames[9])) {
         this.setSlot(5, left, top, right, bottom);
      //--- The zoom control is split into slots 3 and 4 along its longer side.
      } else if(name.equals(this.controlNames[7])) {
         float width = right - left;
         float height = bottom - top;
         if(width < height) {
            //--- Taller-than-wide zoom control: split into upper and lower paired controls.
            if(left != this.lefts[3]) {
               this.dirty = true;
            }

            if(top != this.tops[3]) {
               this.dirty = true;
            }

            if(right != this.rights[3]) {
               this.dirty = true;
            }

            if(bottom != this.bottoms[4]) {
               this.dirty = true;
            }

            // Slots 3 and 4 are always rewritten together from one zoom rectangle.
            this.lefts[3] = left;
            this.tops[3] = top;
            this.rights[3] = right;
            this.bottoms[3] = top + height / 2.0F;
            this.lefts[4] = left;
            this.tops[4] = top + height / 2.0F;
            this.rights[4] = right;
            this.bottoms[4] = bottom;
         } else {
            //--- Wider-than-tall zoom control: split into left/right paired controls.
            if(left != this.lefts[3]) {
               this.dirty = true;
            }

            if(right != this.rights[3]) {
               this.dirty = true;
            }

            if(top != this.tops[3]) {
               this.dirty = true;
            }

            if(bottom != this.bottoms[3]) {
               this.dirty = true;
            }

            this.lefts[3] = left + width / 2.0F;
            this.tops[3] = top;
            this.rights[3] = right;
            this.bottoms[3] = bottom;
            this.lefts[4] = left;
            this.tops[4] = top;
            this.rights[4] = left + width / 2.0F;
            this.bottoms[4] = bottom;
         }
      }

   }

   /** Writes one rectangle into a slot while tracking changed values. */
   private final void setSlot(int slot, float left, float top, float right, float bottom) {
      // Dirty is raised only when a stored value differs. Resending an identical rectangle keeps
      // it clear. A NaN coordinate always counts as a change, because NaN != NaN.
      if(left != this.lefts[slot]) {
         this.dirty = true;
      }

      if(top != this.tops[slot]) {
         this.dirty = true;
      }

      if(right != this.rights[slot]) {
         this.dirty = true;
      }

      if(bottom != this.bottoms[slot]) {
         this.dirty = true;
      }

      this.lefts[slot] = left;
      this.tops[slot] = top;
      this.rights[slot] = right;
      this.bottoms[slot] = bottom;
   }

   /** Clears reversed mode and stores the persistent flag, marking dirty on change. */
   public void setForward(boolean persistent) {
      // Dirty is raised when either the persistent flag or the mode changes. A repeated call with
      // the same argument leaves dirty untouched.
      if(persistent != this.persistent || this.reversed) {
         this.dirty = true;
         this.reversed = false;
      }

      this.persistent = persistent;
   }

   /** Sets reversed mode and stores the persistent flag, marking dirty on change. */
   public void setReversed(boolean persistent) {
      if(persistent != this.persistent || !this.reversed) {
         this.dirty = true;
         this.reversed = true;
      }

      this.persistent = persistent;
   }

   /** PDF page and page count last shown by the client-side toolbar. */
   private int page, pageCount;

   /** Stores the PDF page state for the client-side toolbar, marking dirty on change. */
   public void updatePageState(int page, int pageCount) {
      if(page != this.page || pageCount != this.pageCount) {
         this.dirty = true;
      }
      this.page = page;
      this.pageCount = pageCount;
   }

   public void markDirty() {
      this.dirty = true;
   }

   /**
    * Reports whether anything changed since the last clear. In persistent mode it keeps returning
    * true until one of the getters below clears the flag.
    */
   public boolean consumeDirty() {
      boolean retval = this.dirty;
      if(!this.persistent) this.dirty = false;
      return retval;
   }

   public boolean isPersistent() {
      return persistent;
   }

   /** Returns cached left coordinates and clears dirty state. */
   public float[] getLefts() {
      // Every geometry or size getter clears dirty, even in persistent mode, so call
      // consumeDirty() before reading. The returned arrays are the live storage, and writes into
      // them bypass dirty tracking.
      this.dirty = false;
      return this.lefts;
   }

   /** Returns cached right coordinates and clears dirty state. */
   public float[] getRights() {
      this.dirty = false;
      return this.rights;
   }

   /** Returns cached top coordinates and clears dirty state. */
   public float[] getTops() {
      this.dirty = false;
      return this.tops;
   }

   /** Returns cached bottom coordinates and clears dirty state. */
   public float[] getBottoms() {
      this.dirty = false;
      return this.bottoms;
   }

   /** Stores target draw size and marks dirty when viewport dimensions change. */
   public void setViewSize(int width, int height) {
      // Both dimensions are compared before either is stored, so a change in width or height alone
      // still raises dirty.
      if(this.viewWidth != width) {
         this.dirty = true;
      }

      if(this.viewHeight != height) {
         this.dirty = true;
      }

      this.viewWidth = width;
      this.viewHeight = height;
   }

   /** Returns cached width and clears dirty state. */
   public int getViewWidth() {
      this.dirty = false;
      return this.viewWidth;
   }

   /** Returns cached height and clears dirty state. */
   public int getViewHeight() {
      this.dirty = false;
      return this.viewHeight;
   }
}
