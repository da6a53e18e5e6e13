/*
 * Wraps another Candidate and forwards count, emptiness and validity to it unchanged, while
 * resolve and iteration pass each element the source yields through the ElementMapper target
 * before returning it. The cursor returned by iterator is a WrappedEnumerator that forwards every
 * movement call to the source's own cursor and maps only the value from current. Both source and
 * target must be set before iterator, resolve or current is called, because they are used without
 * null checks.
 */
package app.graph.cluster;

import app.graph2.Cursor2;

abstract class AbstractWrapperNode implements Candidate {
 
 protected Candidate source;
 protected ElementMapper target;
  
 public AbstractWrapperNode() {
  super();
 }

 public Candidate getSource()
 {
     return source;
 }

 public void setSource(Candidate value)
 {
     source = value;
 }

 public ElementMapper getTarget()
 {
     return target;
 }

 public void setTarget(ElementMapper value)
 {
     target = value;
 }

 @Override
 public Cursor2 iterator() {
     Cursor2 sourceEnumerator = source.iterator();
     return new WrappedEnumerator(this, sourceEnumerator);
 }

 @Override
 public int count() {
     return source.count();
 }

 @Override
 public Element2 resolve() {
  Candidate candidate = (Candidate) source.resolve();
  return (Element2) target.map(candidate);
 }

 @Override
 public boolean isEmpty() {
  return source.isEmpty();
 }

 @Override
 public boolean isValid() {
  return source.isValid();
 }

 static class WrappedEnumerator implements Cursor2 {
  
  Cursor2 delegate;
  private final AbstractWrapperNode owner;
  
  public WrappedEnumerator(AbstractWrapperNode owner, Cursor2 i) {
   this.owner = owner;
   delegate = i;
  }
  
  @Override
  public void advance() {
   delegate.advance();
  }

  @Override
  public boolean hasMore() {
   return delegate.hasMore();
  }

  @Override
  public void remove3() {
   delegate.remove3();
  }

  @Override
  public int position() {
   return delegate.position();
  }

  @Override
  public void reset() {
   delegate.reset();
  }

  @Override
  public void release() {
   delegate.release();
  }

  /**
   * The target is read from the owner on every call, so replacing the owner's target after the
   * cursor was created changes the values it returns from then on.
   */
  @Override
  public Object current() {
   Candidate ca = (Candidate) delegate.current();
   return owner.target.map(ca);
  }

  
 }
 
}
