package fox.core.util.permission;

/**
 * 运行时权限申请结果回调
 */
public interface PermissionCallback {

    /**
     * 权限已全部授予
     *
     * @param permissions 申请的权限
     */
    void onPermissionGranted(String[] permissions);

    /**
     * 权限被拒绝
     *
     * @param permissions 被拒绝的权限
     */
    void onPermissionDeclined(String[] permissions);
}
