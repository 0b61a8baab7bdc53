/*
 * Tree node that carries a selection flag, a state and a pending count. While the pending count is
 * positive, getStatus reports 2 and toggleState does nothing. Otherwise the stored state is
 * returned, and toggling swaps 0 and 1 while leaving any other state as it is. A negative count is
 * logged as a warning but still returns the state.
 */
package com.velronia.syncrify.client;

import javax.swing.tree.DefaultMutableTreeNode;

import com.velronia.common.util.log.ErrorLogger;

public final class CountingNode extends DefaultMutableTreeNode {
   private boolean selected;
   private int state = 0;
   /**
    * Starts at zero and is changed only by increment, decrement and reset; nothing keeps it from
    * going below zero.
    */
   private int pendingCount;

   public CountingNode() {
   }

   public CountingNode(Object userObject) {
      super(userObject);
   }

   public final void decrementPending(int amount) {
      this.pendingCount -= amount;
   }

   public final int getStatus() {
      if(this.pendingCount > 0) {
         return 2;
      } else {
         if(this.pendingCount < 0) {
            ErrorLogger.log(ErrorLogger.WARN, this, "Partial count went negative.");
         }

         return this.state;
      }
   }

   public final int getPendingCount() {
      return this.pendingCount;
   }

   /**
    * Adds the amount, the same amount decrementPending subtracts.
    */
   public final void incrementPending(int amount) {
      this.pendingCount += amount;
   }

   public final boolean isSelected() {
      return this.selected;
   }

   public final void resetPending() {
      this.pendingCount = 0;
   }

   public final void setSelected(boolean selected) {
      this.selected = selected;
   }

   public final void setState(int state) {
      this.state = state;
   }

   public final void toggleState() {
      if(this.pendingCount > 0) {
         return;
      }
      if(this.state == 0) {
         this.state = 1;
      } else if(this.state == 1) {
         this.state = 0;
      }
   }
}
