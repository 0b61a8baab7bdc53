/*
 * Holds two strings that equals compares by value. equals calls equals on the other pair's fields,
 * so both of that pair's fields must be non-null; a pair made with the no-argument constructor has
 * null fields.
 */
package com.velronia.syncrify.client;

public final class StringPair {
   private String first;
   private String second;

   public StringPair() {
   }

   @Override
   public final boolean equals(Object other) {
      if(other instanceof StringPair) {
         StringPair pair;
         if((pair = (StringPair)other).first.equals(this.first) && pair.second.equals(this.second)) {
            return true;
         }
      }

      return false;
   }

   public StringPair(String first, String second) {
      this.first = first;
      this.second = second;
   }

   public final String getFirst() {
      return this.first;
   }

   public final String getSecond() {
      return this.second;
   }

   public final void setFirst(String first) {
      this.first = first;
   }

   public final void setSecond(String second) {
      this.second = second;
   }
}
