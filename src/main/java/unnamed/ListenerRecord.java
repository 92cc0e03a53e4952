package unnamed;

public final class ListenerRecord {
  public final PermissionResultListener listener;
  public ListenerRecord(PermissionResultListener listener) { this.listener = listener; }
}
