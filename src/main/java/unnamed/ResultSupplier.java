package unnamed;

/** A bridge job run off the main thread; its result is the JSON text handed to the page. */
public interface ResultSupplier {
  String get() throws Exception;
}
