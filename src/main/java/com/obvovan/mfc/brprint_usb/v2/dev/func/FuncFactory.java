/*
 * Builds each function entry the app offers. Each entry gets the shared context, a button icon, a
 * title string and, for most, an entry activity and a launch category. The per-type create methods
 * do the work. createFunc maps a class object onto them, and initToList fills a FuncList with one
 * of each, wiring the fax entry to its send and receive entries. One NullFunc instance is held and
 * handed out by getNullFunc.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.func;

import android.content.Context;
import android.content.res.Resources;

import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.ui.copy.CopyMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.rx.FaxRxActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.filer.FilerMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.scan.ScanMainActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.status.StatusActivity;
import com.obvovan.mfc.brprint_usb.v2.ui.top.SubFuncActivity;
import com.obvovan.mfc.gcp.descriptor.TicketHelper;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.UUID;

public class FuncFactory {

  /**
   * Shared by every func this factory builds; each create method passes it on through setContext.
   */
  private Context context;
  /**
   * Taken from the context once in the constructor and used only to load the button drawables.
   */
  private Resources res;

  /**
   * One instance per factory; getNullFunc returns this same object on every call, never a new one.
   */
  private final NullFunc nullFunc = new NullFunc();


  public FuncFactory(Context context) {

    this.context = context;
    this.res = context.getResources();
  }


  public NullFunc getNullFunc() {
    return nullFunc;
  }


  //------------------------------------------------------------------------------
  //  Factory for Top Func Buttons
  //------------------------------------------------------------------------------

  public PrintFunc createPrintFunc() {
    // No category is set here, unlike copy, fax and setting, so the print entry keeps whatever
    // FuncBase defaults to.
    PrintFunc func = new PrintFunc();

    func.setContext(Preconditions.checkNotNull(context));

    func.setButtonIcon(Preconditions.checkNotNull(res.getDrawable(R.drawable.menu_list_print)));
    func.setFuncStringId(R.string.brf_tabbar_print_common);
    func.setEntryActivityClass(FilerMainActivity.class);

    return func;
  }


  public CopyFunc createCopyFunc() {
    CopyFunc func = new CopyFunc();

    func.setContext(Preconditions.checkNotNull(context));

    func.setButtonIcon(Preconditions.checkNotNull(res.getDrawable(R.drawable.menu_list_copy)));
    func.setFuncStringId(R.string.brf_tabbar_copy_common);
    func.setEntryActivityClass(CopyMainActivity.class);

    // Copy also carries a default cloud job ticket built for the default locale at creation time,
    // so later locale changes do not reach this ticket.
    func.setCloudJobTicket(Preconditions.checkNotNull(
        TicketHelper.createDefaultCopyTicket(Locale.getDefault())));

    func.setCategory(FuncBase.Category.TopSmallLaunch);

    return func;
  }

  public FaxFunc createFaxFunc() {
    FaxFunc func = new FaxFunc();

    func.setContext(Preconditions.checkNotNull(context));

    func.setButtonIcon(Preconditions.checkNotNull(res.getDrawable(R.drawable.menu_list_fax)));
    func.setFuncStringId(R.string.brf_tabbar_fax_common);
    // The top-level fax entry opens SubFuncActivity rather than a fax screen; the send and receive
    // funcs, with category SubLaunch, carry FaxTxActivity and FaxRxActivity.
    func.setEntryActivityClass(SubFuncActivity.class);

    func.setCategory(FuncBase.Category.TopSmallLaunch);

    return func;
  }

  public FaxRxFunc createFaxRxFunc() {
    FaxRxFunc func = new FaxRxFunc();

    func.setContext(Preconditions.checkNotNull(context));

    // Receive and send use selector drawables instead of the plain menu_list icons of the
    // top-level entries.
    func.setButtonIcon(Preconditions.checkNotNull(res.getDrawable(R.drawable.selector_faxrx_btn)));
    func.setFuncStringId(R.string.brf_tabbar_fax_receive_common);
    func.setEntryActivityClass(FaxRxActivity.class);

    func.setCategory(FuncBase.Category.SubLaunch);

    return func;
  }

  public FaxTxFunc createFaxTxFunc() {
    FaxTxFunc func = new FaxTxFunc();

    func.setContext(Preconditions.checkNotNull(context));

    func.setButtonIcon(Preconditions.checkNotNull(res.getDrawable(R.drawable.selector_faxtx_btn)));
    func.setFuncStringId(R.string.brf_tabbar_fax_send_common);
    func.setEntryActivityClass(FaxTxActivity.class);

    func.setCategory(FuncBase.Category.SubLaunch);

    return func;
  }

  /**
   * Like print, scan sets no category and keeps the FuncBase default.
   */
  public ScanFunc createScanFunc() {
    ScanFunc func = new ScanFunc();

    func.setContext(Preconditions.checkNotNull(context));

    func.setButtonIcon(Preconditions.checkNotNull(res.getDrawable(R.drawable.menu_list_scan)));
    func.setFuncStringId(R.string.brf_tabbar_scan_common);
    func.setEntryActivityClass(ScanMainActivity.class);

    return func;
  }

  public SettingFunc createSettingFunc() {

    SettingFunc func = new SettingFunc();

    func.setContext(Preconditions.checkNotNull(context));

    func.setButtonIcon(Preconditions.checkNotNull(res.getDrawable(R.drawable.menu_list_status)));
    func.setFuncStringId(R.string.brf_tabbar_setting);
    func.setEntryActivityClass(StatusActivity.class);

    func.setCategory(FuncBase.Category.TopSmallLaunch);

    return func;
  }

  public EWSFunc createEWSFunc() {

    EWSFunc func = new EWSFunc();

    func.setContext(Preconditions.checkNotNull(context));
    // Each call draws a fresh random UUID, so two EWS funcs built here never share an id; no other
    // create method sets a UUID.
    func.setUuid(Preconditions.checkNotNull(UUID.randomUUID()));

    func.setButtonIcon(Preconditions.checkNotNull(res.getDrawable(R.drawable.menu_list_status)));
    // Shares the status icon and setting title with createSettingFunc but sets no entry activity
    // class.
    func.setFuncStringId(R.string.brf_tabbar_setting);

    func.setCategory(FuncBase.Category.TopSmallLaunch);

    return func;
  }

  //------------------------------------------------------------------------------
  //  Factory Methods
  //------------------------------------------------------------------------------

  public FuncBase createFunc(Type type) {
    // Matches only the exact class objects listed; a subclass or a parameterized Type falls
    // through to null, so callers must handle a null result. Example: createFunc(FaxTxFunc.class)
    // returns a new FaxTxFunc with category SubLaunch.
    if (PrintFunc.class.equals(type)) {
      return createPrintFunc();
    } else if (CopyFunc.class.equals(type)) {
      return createCopyFunc();
    } else if (FaxFunc.class.equals(type)) {
      return createFaxFunc();
    } else if (FaxRxFunc.class.equals(type)) {
      return createFaxRxFunc();
    } else if (FaxTxFunc.class.equals(type)) {
      return createFaxTxFunc();
    } else if (ScanFunc.class.equals(type)) {
      return createScanFunc();
    } else if (SettingFunc.class.equals(type)) {
      return createSettingFunc();
    } else if (EWSFunc.class.equals(type)) {
      return createEWSFunc();
    } else {
      return null;
    }
  }

  public void initToList(FuncList list) {
    // Replaces whatever the list held with every func; fax holds its send and receive funcs as
    // loadFunc arranges them.
    list.clear();
    list.add(createPrintFunc());
    list.add(createScanFunc());
    list.add(createCopyFunc());
    final FaxFunc fax = createFaxFunc();
    list.add(fax);
    list.add(createFaxTxFunc());
    list.add(createFaxRxFunc());
    // These lookups must follow the two add calls above, since they fetch by UUID the entries just
    // stored in the list.
    fax.getSubFuncList().add(list.get(FaxTxFunc.UUID_SELF));
    fax.getSubFuncList().add(list.get(FaxRxFunc.UUID_SELF));
    // Setting and EWS go after the fax group, so the list order is print, scan, copy, fax, fax
    // send, fax receive, setting, EWS.
    list.add(createSettingFunc());
    list.add(createEWSFunc());
  }
}
