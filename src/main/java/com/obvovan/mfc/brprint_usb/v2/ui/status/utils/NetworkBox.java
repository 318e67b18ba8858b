/*
 * A status banner view that inflates the status bar layout and repaints its icon, text, gradient
 * background and visible sections for one of several device states. Callers use setStatus,
 * setOfflineView or setNullDeviceView, and each of them ends in updateBoxView, which resets
 * visibility before applying the chosen state. setStatus gives an alert code priority over a plain
 * device status. A pending firmware update can replace the normal status with a firmware notice. A
 * registered listener is told the first time that notice is shown.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.status.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.generic.FirmVersionUpdateInfo;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;

/**
 * 用于控制各种状态的显示
 */
public class NetworkBox extends RelativeLayout {

    private TextView lineErrorInfo;
    private TextView lineStatusMsg;
    private ImageView lineStatusIcon;

    private LinearLayout lineNetWorkBoxStatus;
    private LinearLayout lineNetWorkBoxInfo;

    private LinearLayout statusNetworkBoxLayout;

    //固件更新提示
    private RelativeLayout firmwareUpdateLayout;
    /**
     * Called from setStatusFromAlertCode right after the firmware notice replaces an alert status.
     */
    private OnFirmUpdateStatusShowsListener onStatusShowsListener;

    public void setOnStatusShowsListener(OnFirmUpdateStatusShowsListener onStatusShowsListener) {
        this.onStatusShowsListener = onStatusShowsListener;
    }

    public NetworkBox(Context context) {
        super(context);
        initBox(context);
    }

    public NetworkBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBox(context);
    }

    private void initBox(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.statusbar_linebox, this);

        lineErrorInfo = (TextView) view.findViewById(R.id.statusbar_error_info_textview);
        // The selected state is what lets a marquee-ellipsized text view scroll, if the layout
        // gives the error line that mode.
        lineErrorInfo.setSelected(true);
        lineStatusMsg = (TextView) view.findViewById(R.id.status_textview);
        lineStatusIcon = (ImageView) view.findViewById(R.id.status_icon);

        lineNetWorkBoxStatus = (LinearLayout) view.findViewById(R.id.layout_status);
        lineNetWorkBoxInfo = (LinearLayout) view.findViewById(R.id.statusBar_linll);

        firmwareUpdateLayout = (RelativeLayout) view.findViewById(R.id.firmware_updatelayout);

        statusNetworkBoxLayout = (LinearLayout) view.findViewById(R.id.status_networkBoxLayout);

        // Plain white base colour, which updateBoxView later replaces with a state gradient.
        this.setBackgroundColor(Color.WHITE);
    }

    /**
     * unknown has no case in updateBoxView, so it keeps the offline text and leaves the icon and
     * background as they were.
     */
    private enum CurrentStatus {
        offline,
        online,
        warning,
        error,
        nodevice,
        firmwarenew,
        unknown
    }

    /**
     * 根据状态更新显示
     */
    public void updateBoxView(CurrentStatus currentStatus, String errorInfoStr) {
        final LinearLayout statusLayout = Preconditions.checkNotNull(lineNetWorkBoxStatus);
        final LinearLayout infoLayout = Preconditions.checkNotNull(lineNetWorkBoxInfo);

        String statusText = "";
        final TextView uniStatusTV = Preconditions.checkNotNull(lineStatusMsg);
        final TextView errorInfoTV = Preconditions.checkNotNull(lineErrorInfo);
        final ImageView statusImageV = Preconditions.checkNotNull(lineStatusIcon);
        final RelativeLayout firmwareUpdatelayout = Preconditions.checkNotNull(firmwareUpdateLayout);
        final LinearLayout statusNLayout = Preconditions.checkNotNull(statusNetworkBoxLayout);

        // Null becomes an empty string, so the comparison below never fails and states passed null
        // clear any earlier error line.
        errorInfoStr = errorInfoStr == null ? "" : errorInfoStr;

        // Default text, which nodevice, firmwarenew and unknown keep because their cases never set
        // statusText.
        statusText = getContext().getResources().getString(R.string.status_offline);

        // Every call first restores the normal layout, so sections hidden by an earlier nodevice
        // or firmwarenew call reappear unless the new state hides them again.
        firmwareUpdatelayout.setVisibility(View.GONE);
        statusNLayout.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);

        switch (currentStatus) {
            case online:
                statusText = getContext().getResources().getString(R.string.status_online);
                statusImageV.setImageResource(R.drawable.status_ok);
                setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.bg_gadient_readystatus));
                break;
            case offline:
                statusText = getContext().getResources().getString(R.string.status_offline);
                statusImageV.setImageResource(R.drawable.status_offline);
                setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.bg_gadient_offlinestatus));
                break;

            case warning:
                statusText = getContext().getResources().getString(R.string.status_warning);
                statusImageV.setImageResource(R.drawable.status_warning);
                setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.bg_gadient_warningstatus));
                break;
            case error:
                statusText = getContext().getResources().getString(R.string.status_error);
                statusImageV.setImageResource(R.drawable.status_error);
                setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.bg_gadient_errorstatus));
                break;
            // Hides both status rows, leaving only the offline gradient, and keeps the previous
            // icon.
            case nodevice:
                setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.bg_gadient_offlinestatus));
                statusLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.GONE);
                break;
            // Swaps the whole status area for the firmware update panel.
            case firmwarenew:
                setBackgroundHelper(getContext().getResources().getDrawable(R.drawable.bg_gadient_firmwarestatus));
                firmwareUpdatelayout.setVisibility(View.VISIBLE);
                statusNLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // The error text is only written when it changes, so repeated updates with the same
        // message leave the view alone.
        if (!errorInfoStr.equals(errorInfoTV.getText().toString())) {
            errorInfoTV.setText(errorInfoStr);
        }
        uniStatusTV.setText(statusText);
    }

    public void setNullDeviceView() {
        updateBoxView(CurrentStatus.nodevice, null);
    }

    public void setOfflineView() {
        updateBoxView(CurrentStatus.offline, null);
    }

    /**
     * An alert code takes precedence. With only a device status the box shows online, and when
     * both are null nothing is redrawn.
     */
    public void setStatus(AlertCodeEnum alertCode, OidFactory.DeviceStatus deviceStatus, String errorMessage, FirmVersionUpdateInfo firmVersionUpdateInfo) {
        if (alertCode != null) {
            setStatusFromAlertCode(alertCode, errorMessage, firmVersionUpdateInfo);
        } else if (deviceStatus != null) {
            updateBoxView(CurrentStatus.online, null);
        }
    }

    /**
     * Decision order: Offline wins, then an unshown firmware update, then the alert's status type.
     * For example, status type 3 with no firmware info shows the warning state with errorMessage,
     * and type 7 falls to the error state.
     */
    private void setStatusFromAlertCode(AlertCodeEnum alertCode, String errorMessage, FirmVersionUpdateInfo firmVersionUpdateInfo) {
        if (alertCode == null) {
            return;
        }
        if (alertCode.equals(AlertCodeEnum.Offline)) {
            updateBoxView(CurrentStatus.offline, null);
        } else if (firmVersionUpdateInfo != null && firmVersionUpdateInfo.isFirmVersionHasUpdate() && !firmVersionUpdateInfo.isHasFirmUpdateStatusAlreadyShows()) {
            updateBoxView(CurrentStatus.firmwarenew, null);
            if (onStatusShowsListener != null) {
                onStatusShowsListener.isAlreadyShows();
            }
        } else {
            switch (alertCode.getStatusType()) {
                case 2:
                    // Under status type 2 a known update still shows the firmware panel even after
                    // it was marked as shown, but without notifying the listener.
                    if (firmVersionUpdateInfo != null && firmVersionUpdateInfo.isFirmVersionHasUpdate()) {
                        updateBoxView(CurrentStatus.firmwarenew, null);
                    } else {
                        updateBoxView(CurrentStatus.online, null);
                    }
                    break;

                case 3:
                    updateBoxView(CurrentStatus.warning, errorMessage);
                    break;

                default:
                    updateBoxView(CurrentStatus.error, errorMessage);
                    break;
            }
        }
    }

    /**
     * setBackground only exists from API 16, so older releases go through the deprecated
     * setBackgroundDrawable.
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setBackgroundHelper(Drawable drawable) {
        // 自动从SDK判断使用合适的方式
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(drawable);
        } else {
            setBackground(drawable);
        }
    }

    public void setOnClickListenerToFirmwareUpdate(View.OnClickListener onClickListener) {
        // Guards against the panel not being found in the inflated layout.
        if (firmwareUpdateLayout != null) {
            firmwareUpdateLayout.setOnClickListener(onClickListener);
        }
    }

    public interface OnFirmUpdateStatusShowsListener {
        void isAlreadyShows();
    }
}
