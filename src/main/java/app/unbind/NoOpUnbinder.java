/*
 * Shared Unbinder whose unbind does nothing; obtain it through INSTANCE, since the constructor is
 * private.
 */
package app.unbind;

import butterknife.Unbinder;

public final class NoOpUnbinder implements Unbinder {

  public static final NoOpUnbinder INSTANCE = new NoOpUnbinder();

  private NoOpUnbinder() {}

  @Override
  public void unbind() {}
}
