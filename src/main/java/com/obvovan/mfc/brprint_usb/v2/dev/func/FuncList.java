/*
 * Holds the app's func entries keyed by UUID and passes device and activity events out to them. On
 * each UI poll it reads function-lock info from the device behind the first entry. It applies that
 * info as lock flags on the print, scan, copy, fax and plugin funcs, saves it, and then polls each
 * entry that itself supports polling. A device change first clears the locks and then notifies
 * each entry, reporting whether any changed. The polling predicate is transient and rebuilt after
 * deserialization.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.app.Activity;

import com.obvovan.mfc.brprint_usb.generic.SFLInfo;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.dev.ArrayUuidList;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceChangedInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.EsDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.GcpDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.NfcDevice;
import com.obvovan.mfc.brprint_usb.v2.dev.UIPollingInterface;
import com.obvovan.mfc.brprint_usb.v2.dev.USBDevice;
import com.obvovan.mfc.brprint_usb.v2.saveload.SaveLoadUtility;
import com.obvovan.mfc.mfcpcontrol.exception.MibControlException;
import com.google.common.base.Predicate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

public class FuncList extends ArrayUuidList<FuncBase>
    implements DeviceChangedInterface, UIPollingInterface {

  //------------------------------------------------------------------------------
  //  Predicates
  //------------------------------------------------------------------------------
  private transient Predicate<FuncBase> onUiPollingPredicate = new Predicate<FuncBase>() {
    // Returns false for every element; it exists only to call onUiPolling on entries that
    // implement UIPollingInterface.
    @Override
    public boolean apply(FuncBase input) {

      FuncBase func = Preconditions.checkNotNull(input);

      if (func instanceof UIPollingInterface) {
        UIPollingInterface f = (UIPollingInterface) func;
        f.onUiPolling();
      }

      return false;
    }
  };

  public FuncList(FuncBase func) {
    super(func);
  }

  //------------------------------------------------------------------------------
  //  UI Polling Event
  //------------------------------------------------------------------------------

  @Override
  public void onUiPolling() {
    // An empty list does nothing; otherwise the first entry's device stands for the whole list.
    if (this.size() > 0) {

      FuncBase func = this.get(0);
      SFLInfo sflInfo;

      try {
        DeviceBase devBase = func.getDevice();
        if (devBase instanceof USBDevice) {
          // USB devices leave all locks as they are and also skip the per-entry polling below,
          // because this return leaves the method.
          return;
        } else if ((devBase instanceof NfcDevice)
                || (devBase instanceof EsDevice)
                || (devBase instanceof GcpDevice)) {
          // NfcDevice, EsDevice and GcpDevice are not queried; the locks are all cleared instead.
          setFuncDefaultLock();
        } else {
          sflInfo = func.getSFLInfo(devBase);
          setFuncLock(sflInfo);
          // Saved only after a successful read, so the stored copy is the last info the device
          // returned.
          saveSflInfo(sflInfo);
        }
      } catch (MibControlException e) {
        // When the device query fails, the last saved info is applied; if nothing was saved, every
        // lock keeps its current value.
        if ((sflInfo = loadSflInfo()) != null) {
          setFuncLock(sflInfo);
        }
      } catch (IOException e) {
        // An I/O failure clears the locks rather than reusing saved info.
        setFuncDefaultLock();
      }

      foreach(onUiPollingPredicate);
    }
  }

  /**
   * SFLInfoをロード.
   */
  private SFLInfo loadSflInfo() {
    // Returns null when no saved info exists; the missing-file case is swallowed so callers only
    // test for null.
    SFLInfo sflInfo = null;
    try {
      sflInfo = SaveLoadUtility.loadSFLInfo();
    } catch (FileNotFoundException e) {
    }
    return sflInfo;
  }

  /**
   * SFLInfoをセーブ.
   */
  private void saveSflInfo(SFLInfo sflInfo) {
    if (sflInfo != null) {
      SaveLoadUtility.save(sflInfo);
    }
  }

  /**
   * 機能ロック設定.
   */
  private void setFuncLock(SFLInfo sflInfo) {
    // Each lock flag is the negation of the matching capability, e.g. isPrintable() false sets
    // print locked to true. The first matching instanceof branch wins, and entries of other types,
    // such as FaxFunc or SettingFunc, are left untouched.
    for (FuncBase func : this) {
      if (func instanceof CopyFunc) {
        CopyFunc f = (CopyFunc) func;
        f.setPrintLocked(!sflInfo.isPrintable());
        f.setScanLocked(!sflInfo.isScannable());
      } else if (func instanceof FaxRxFunc) {
        FaxRxFunc f = (FaxRxFunc) func;
        f.setFaxRxLocked(!sflInfo.isFaxrxable());
        f.setPrintLocked(!sflInfo.isPrintable());
      } else if (func instanceof FaxTxFunc) {
        FaxTxFunc f = (FaxTxFunc) func;
        f.setFaxTxLocked(!sflInfo.isFaxtxable());
        f.setScanLocked(!sflInfo.isScannable());
      } else if (func instanceof PrintFunc) {
        PrintFunc f = (PrintFunc) func;
        f.setPrintLocked(!sflInfo.isPrintable());
      } else if (func instanceof ScanFunc) {
        ScanFunc f = (ScanFunc) func;
        f.setScanLocked(!sflInfo.isScannable());
      }else if (func instanceof PluginFunc) {
        PluginFunc f = (PluginFunc) func;
        f.setPrintLocked(!sflInfo.isPrintable());
      }
    }
  }

  /**
   * 機能ロック設定(デフォルト：全機能アンロック).
   */
  private void setFuncDefaultLock() {
    // Same type dispatch as setFuncLock, with every flag it touches set to false.
    for (FuncBase func : this) {
      if (func instanceof CopyFunc) {
        CopyFunc f = (CopyFunc) func;
        f.setPrintLocked(false);
        f.setScanLocked(false);
      } else if (func instanceof FaxRxFunc) {
        FaxRxFunc f = (FaxRxFunc) func;
        f.setFaxRxLocked(false);
        f.setPrintLocked(false);
      } else if (func instanceof FaxTxFunc) {
        FaxTxFunc f = (FaxTxFunc) func;
        f.setFaxTxLocked(false);
        f.setScanLocked(false);
      } else if (func instanceof PrintFunc) {
        PrintFunc f = (PrintFunc) func;
        f.setPrintLocked(false);
      } else if (func instanceof ScanFunc) {
        ScanFunc f = (ScanFunc) func;
        f.setScanLocked(false);
      }else if (func instanceof PluginFunc) {
        PluginFunc f = (PluginFunc) func;
        f.setPrintLocked(false);
      }
    }
  }

  //------------------------------------------------------------------------------
  //  Load & Save
  //------------------------------------------------------------------------------

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

    in.defaultReadObject();
    // The predicate field is transient, so default deserialization leaves it null; rebuilding it
    // here lets onUiPolling work on a restored list.
    onUiPollingPredicate = new Predicate<FuncBase>() {
      @Override
      public boolean apply(FuncBase input) {

        FuncBase func = Preconditions.checkNotNull(input);

        if (func instanceof UIPollingInterface) {
          UIPollingInterface f = (UIPollingInterface) func;
          f.onUiPolling();
        }

        return false;
      }
    };
  }

  //------------------------------------------------------------------------------
  //  DeviceChanged Event
  //------------------------------------------------------------------------------

  @Override
  public boolean onDeviceChanged(final DeviceBase newDevice) {
    // A holder object is used because the anonymous predicate can capture only final locals, yet
    // it must accumulate a result.
    final Changed _trueIfChanged = new Changed();

    // Locks are cleared before the entries see the new device; the next UI poll sets them again
    // from that device.
    setFuncDefaultLock();

    foreach(new Predicate<FuncBase>() {
      @Override
      public boolean apply(FuncBase input) {

        FuncBase func = Preconditions.checkNotNull(input);

        // The non-short-circuit |= notifies every entry even after one reports a change; the
        // result is true if any entry returned true.
        _trueIfChanged.trueIfChanged |= func.onDeviceChanged(newDevice);

        return false;
      }
    });

    return _trueIfChanged.trueIfChanged;
  }

  //------------------------------------------------------------------------------
  //  Activity Event
  //------------------------------------------------------------------------------

  public void onResume(final Activity activity) {
    // Passes the resumed activity to every entry in list order.
    foreach(new Predicate<FuncBase>() {
      @Override
      public boolean apply(FuncBase input) {
        Preconditions.checkNotNull(input).onResume(activity);
        return false;
      }
    });
  }

  private static class Changed {
    boolean trueIfChanged = false;
  }

  //------------------------------------------------------------------------------
  //  Object Override
  //------------------------------------------------------------------------------


  private static final long serialVersionUID = 1L;

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
