package zhs.betalee.ccCallBlocker.ui.phone;

/**
 * It is a launcher of the {@link zhs.betalee.ccCallBlocker.ui.phone.BlockedPhoneListView}
 *  被拦截电话列表界面的启动器
 */
public class LauncherBlockedPhoneListView extends BlockedPhoneListView {
}
