package unnamed;

/** Holds a Toast shown during locate so that it can be cancelled later. */
public final class PairCallback {
  public final Object context;
  public PairCallback(Object toast) { context = toast; }
}
