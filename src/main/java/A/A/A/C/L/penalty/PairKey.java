package A.A.A.C.L.penalty;

  /*
   * Key made of two parts; two keys are equal only if all parts are set and equal.
   */
  class PairKey {
      
      private Object first; 
      private Object second;
      
      PairKey(final Object first, final Object second) 
      {
          this.first = first;
          this.second = second;
      }

      Object getFirst() {
          return first;
      }

      Object getSecond() {
          return second;
      }

      /**
       * Checks for the equality of a PairKey object.
       * 
       * @see java.lang.Object#equals(java.lang.Object)
       */
      @Override
      public boolean equals(Object object) 
      {
          if (this == object) 
          {
            return true;
          } 
          else if (!(object instanceof PairKey)) 
          {
            return false;
          } 
          else 
          {
              PairKey key = (PairKey) object;
              // A key with either part null is equal only to itself, never to another key even
              // with the same null parts.
              return (first != null) && (second != null) 
                  && (key.first != null) && (key.second != null)
                  && first.equals(key.first) && second.equals(key.second);
          }
      }
      
      /**
       * Returns the hash code value for the PairKey.
       * 
       * @see java.lang.Object#hashCode()
       */
      @Override
      public int hashCode() 
      {
          // The first part is multiplied by 31 so swapping the two parts usually changes the hash.
          int p = 31;
          // A null part falls back to the identity hash of this key, so such keys also hash by
          // identity and stay consistent with equals.
          int fval = p * ((first!=null)?first.hashCode():super.hashCode());
          return fval + ((second!=null)? second.hashCode():super.hashCode());
      }

  }
