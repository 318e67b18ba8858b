/*
 * Builds the app's dialog fragments through static factory methods. Each method configures an
 * AlertDialogFragment, ProgressDialogFragment or other fragment and returns the created dialog
 * without showing it. The error factories turn a failure into a title and message pair, falling
 * back to the generic unknown-error text when nothing matches. The failure can be a Throwable, a
 * cloud conversion error code, an NFC hand-over exception, or a PrintState or ScanState. The only
 * shared state is two static tables, filled once in static initializers and read only when listing
 * device functions. A private helper builds the Wi-Fi hint that several device-not-found dialogs
 * reuse.
 */
package com.obvovan.mfc.brprint_usb.v2.ui.parts.dialog;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.text.format.Formatter;
import android.view.View;

import com.obvovan.mfc.bbeam.nfc.exception.BBeamException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamPrintErrorException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamScanErrorException;
import com.obvovan.mfc.bbeam.nfc.exception.BBeamWifiDirectErrorException;
import com.obvovan.mfc.brprint_usb.R;
import com.obvovan.mfc.brprint_usb.generic.NetworkSwitch;
import com.obvovan.mfc.brprint_usb.v2.annotations.Preconditions;
import com.obvovan.mfc.brprint_usb.v2.annotations.Uty;
import com.obvovan.mfc.brprint_usb.v2.conv.CloudClientException;
import com.obvovan.mfc.brprint_usb.v2.conv.PageNotFoundException;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeCapability;
import com.obvovan.mfc.brprint_usb.v2.conv.office.OfficeClientException;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfCapability;
import com.obvovan.mfc.brprint_usb.v2.conv.pdf.PdfClientException;
import com.obvovan.mfc.brprint_usb.v2.dev.DeviceBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.CopyFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.EWSFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxRxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FaxTxFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncBase;
import com.obvovan.mfc.brprint_usb.v2.dev.func.FuncList;
import com.obvovan.mfc.brprint_usb.v2.dev.func.PrintFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.ScanFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.func.SettingFunc;
import com.obvovan.mfc.brprint_usb.v2.dev.scan.BrScanException;
import com.obvovan.mfc.brprint_usb.v2.supply.SupplyInfo;
import com.obvovan.mfc.brprint_usb.v2.ui.copy.CopyAboutDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxNumListDialogFragment;
import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.utils.FaxTxPhoneBookListAdapter;
import com.obvovan.mfc.brprint_usb.v2.ui.generic.InetUtil;
import com.obvovan.mfc.handover.FailedHandOverIOException;
import com.obvovan.mfc.handover.HandOverException;
import com.obvovan.mfc.handover.HandOverIOException;
import com.obvovan.mfc.mbeam.exception.MBeamException;
import com.obvovan.mfc.mbeam.exception.MBeamMachineDisableException;
import com.obvovan.mfc.mbeam.exception.MBeamNotCapableException;
import com.obvovan.mfc.mbeam.nfc.NdefBrother;
import com.obvovan.mfc.mfcpcontrol.mib.brim.CMYK;
import com.obvovan.sdk.common.socket.print.PrintState;
import com.obvovan.sdk.common.socket.scan.ScanState;
import com.obvovan.sdk.pdflocal.PdfLocalConverterException;
import com.google.api.client.http.HttpResponseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogFactory {

  /**
   * Maps each function class to the string resource that labels it in the device-changed list.
   * Lookup is by exact runtime class. SettingFunc and EWSFunc share the func_setting label, so if
   * both are visible that label is listed twice.
   */
  private static final Map<Class<?>, Integer> FUNC2RESID = new HashMap<>();

  static {
    // Filled in this static block, which runs before the FUNCCLASS block below. The map is
    // complete before any static method can read it.
    FUNC2RESID.put(PrintFunc.class, R.string.func_print);
    FUNC2RESID.put(ScanFunc.class, R.string.func_scan);
    FUNC2RESID.put(CopyFunc.class, R.string.func_copy);
    FUNC2RESID.put(FaxTxFunc.class, R.string.func_faxtx);
    FUNC2RESID.put(FaxRxFunc.class, R.string.func_faxrx);
    FUNC2RESID.put(SettingFunc.class, R.string.func_setting);
    FUNC2RESID.put(EWSFunc.class, R.string.func_setting);
  }

  /**
   * Fixes the order of the device-changed list: functions print in this sequence whatever order
   * the supported FuncList uses. Every class added here also has a FUNC2RESID entry.
   */
  private static final ArrayList<Class<?>> FUNCCLASS;

  static {
    // Built in a local list and only then assigned to the final field. The field is never seen
    // half filled, and no code in this class adds to or removes from it afterwards.
    final ArrayList<Class<?>> l = new ArrayList<Class<?>>();
    l.add(PrintFunc.class);
    l.add(ScanFunc.class);
    l.add(CopyFunc.class);
    l.add(FaxTxFunc.class);
    l.add(FaxRxFunc.class);
    l.add(SettingFunc.class);
    l.add(EWSFunc.class);
    FUNCCLASS = l;
  }

  /**
   * Conversion progress that neither the back key nor a touch outside can dismiss, and it has no
   * cancel button. The user waits until the caller dismisses it.
   */
  public static ProgressDialogFragment createPrintConvertDialog(Context context) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(context);
    builder.setMessage(R.string.print_now_converting);
    builder.setCanceledOnTouchOutside(false);
    builder.setCancelable(false);
    return builder.createDialog();
  }

  /**
   * Same converting message as createPrintConvertDialog, but it makes no setCancelable or
   * setCanceledOnTouchOutside calls. Both stay at whatever the builder defaults to.
   */
  public static ProgressDialogFragment createOfficeConvertDialog(Context context) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(context);
    builder.setMessage(R.string.print_now_converting);
    return builder.createDialog();
  }

  /**
   * setCancelable(false) stops the back key from closing this processing dialog. Unlike
   * createPrintConvertDialog, it does not change the outside-touch setting.
   */
  public static ProgressDialogFragment createProcessingDialogNoCancel(Context context) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(context);
    builder.setTitle(2131624067);
    builder.setMessage(R.string.global_now_processing);
    builder.setNegativeButton(-1);
    builder.setCancelable(false);
    return builder.createDialog();
  }

  /**
   * Rethrows the error so that Java's catch clauses act as a type switch; the first matching
   * clause from the top wins. Only CloudClientException goes to the three-argument overload, which
   * reads service error codes. Every other type goes to the two-argument overload, which checks
   * the type again itself. Every branch adds the same single OK button.
   */
  public static AlertDialogFragment createCloudConvertError(Context context, Throwable error) {
    try {
      // A null error makes this throw statement raise NullPointerException. That is a
      // RuntimeException, so the Exception clause catches it and the result is the generic
      // unknown-error dialog.
      throw error;
    } catch (final CloudClientException e) {
      // Only this branch passes the context on, because the cloud overload formats size limits and
      // page counts into messages with context.getString.
      return setDialogContext(context, new AlertDialogFragment.Builder(context), e)
          .setNegativeButton(android.R.string.ok)
          .createDialog();
    } catch (final PdfLocalConverterException e) {
      return setDialogContext(new AlertDialogFragment.Builder(context), e)
          .setNegativeButton(android.R.string.ok)
          .createDialog();
    } catch (final IOException e) {
      // UnknownHostException, SocketTimeoutException and ConnectException are IOExceptions and
      // arrive here. The shared overload maps them to the poor-connectivity text. Because all
      // these clauses call the same overload, their order does not change which text appears.
      return setDialogContext(new AlertDialogFragment.Builder(context), e)
          .setNegativeButton(android.R.string.ok)
          .createDialog();
    } catch (final HttpException e) {
      return setDialogContext(new AlertDialogFragment.Builder(context), e)
          .setNegativeButton(android.R.string.ok)
          .createDialog();
    } catch (final JSONException e) {
      return setDialogContext(new AlertDialogFragment.Builder(context), e)
          .setNegativeButton(android.R.string.ok)
          .createDialog();
    } catch (final Exception e) {
      return setDialogContext(new AlertDialogFragment.Builder(context), e)
          .setNegativeButton(android.R.string.ok)
          .createDialog();
    } catch (final OutOfMemoryError e) {
      // OutOfMemoryError is an Error, not an Exception, so it passes the Exception clause and
      // lands here. The overload has no branch for it and gives the unknown-error text.
      return setDialogContext(new AlertDialogFragment.Builder(context), e)
          .setNegativeButton(android.R.string.ok)
          .createDialog();
    } catch (final Throwable e) {
      // Catches every remaining Error subtype, so this method returns a dialog for any input
      // instead of letting the throwable escape.
      return setDialogContext(new AlertDialogFragment.Builder(context), e)
          .setNegativeButton(android.R.string.ok)
          .createDialog();
    }
  }

  /**
   * when the chosen image is not supported
   *
   * @param context Context
   */
  public static AlertDialogFragment createCloudConvertNoImageError(Context context) {
    // Uses the same unsupported title and message that setDialogContext uses for several Office
    // and PDF codes, and that createUnsupportFormatError uses. All three show identical text.
    return new AlertDialogFragment.Builder(context)
        .setTitle(R.string.img_reprint_not_support)
        .setMessage(R.string.img_reprint_not_support_detail)
        .setNegativeButton(android.R.string.ok)
        .createDialog();
  }

  /**
   * when the plugin capabilities do not match
   *
   * @param context Context
   */
  public static AlertDialogFragment createPluginCapsNotMatchError(Context context) {
    // Both strings are resolved here. Unlike most error dialogs in this class, it carries a
    // negative cancel button and a positive OK button, giving the caller two distinct button
    // results.
    return new AlertDialogFragment.Builder(context)
        .setTitle(context.getString(R.string.cloud_service_async_progress_title_get_capability))
        .setMessage(context.getString(R.string.cloud_service_sync_failed_message_caps))
        .setNegativeButton(android.R.string.cancel)
        .setPositiveButton(android.R.string.ok)
        .createDialog();
  }

  /**
   * when there is no device
   *
   * @param context Context
   */
  public static AlertDialogFragment createPluginNoDeviceError(Context context) {
    // Has only a positive OK button, where many other error dialogs here use a negative one. A
    // caller's click handling has to listen on the positive side.
    return new AlertDialogFragment.Builder(context)
        .setTitle(R.string.sys_err_title)
        .setMessage(context.getString(R.string.select_firmupdate_message_noselectprinter))
        .setPositiveButton(android.R.string.ok)
        .createDialog();
  }

  /*
    Cloud Service error
   */

  private static AlertDialogFragment.Builder setDialogContext(Context context, AlertDialogFragment.Builder builder, CloudClientException error) {
    // Fills only the title and message from a CloudClientException and returns the same builder
    // for the caller to add buttons. PageNotFoundException is tested first. The Office and PDF
    // subtypes then switch on the numeric code, and any other subtype gets the unknown-error text.
    // The code is read once up front, even for branches that ignore it.
    final int errorCode = error.getErrorCode();
    // Tested before the Office and PDF checks, so a page-not-found error never reaches the code
    // switches. It gets the page/size-limit pair that local PDF open failures also use.
    if (error instanceof PageNotFoundException) {
      builder.setTitle(R.string.print_file_size_page_limit);
      builder.setMessage(R.string.print_file_size_limit_detail);
    } else if (error instanceof OfficeClientException) {
      final OfficeClientException oe = (OfficeClientException) error;
      // Codes that share case labels get identical text. Any code not listed, such as 0 or 2007,
      // falls to the unknown-error default at the bottom of this switch.
      switch (errorCode) {
        // Gives the same poor-connectivity pair that the two-argument overload uses for
        // UnknownHostException and other network exceptions. The user sees one wording for both
        // paths.
        case -7:
          builder.setTitle(R.string.err_str_connectivity_poor);
          builder.setMessage(R.string.err_str_bad_internet);
          break;

        // These codes all produce the corrupted-document text. Code 2003, although numerically
        // among them, sits in the unsupported group below.
        case 1000:
        case 2000:
        case 2001:
        case 2002:
        case 2005:
        case 2006:
          builder.setTitle(R.string.print_now_convert_document_error);
          builder.setMessage(R.string.print_now_convert_document_corrupted);
          break;

        // Produces the unsupported-format pair, the same text the PDF branch gives for codes 8, 10
        // and unlisted codes below 400.
        case 2003:
        case 3000:
        case 3001:
        case 3002:
        case 3003:
        case 3004:
          builder.setTitle(R.string.img_reprint_not_support);
          builder.setMessage(R.string.img_reprint_not_support_detail);
          break;

        // The size limit comes from the exception's capability for its upload MIME type.
        // Uty.nonNull is given an empty-JSON OfficeCapability and an empty string as the
        // alternatives, so the lookup runs even when the exception carries neither. 0L is passed
        // as the first argument of getMaxSize.
        case 2004:
        case 2011: {
          // size limit is given in KB
          final OfficeCapability empty = new OfficeCapability(new JSONObject());
          final long sizeLimitKb = Uty.nonNull(oe.getCapability(), empty).getMaxSize(0L, Uty.nonNull(oe.getUploadMime(), ""));
          builder.setTitle(R.string.print_now_over_file_size_error);
          // The limit is kept in kilobytes, but Formatter.formatShortFileSize takes bytes, so it
          // is multiplied by 1024 first. For example, 5120 KB becomes 5242880 bytes before
          // formatting. The platform formatter chooses the displayed unit and rounding.
          builder.setMessage(context.getString(R.string.print_now_over_file_size, Formatter.formatShortFileSize(context, sizeLimitKb * 1024L)));
        }
        break;

        case 2012: {
          final OfficeCapability empty = new OfficeCapability(new JSONObject());
          // Uses the same fallback pattern as the size case but reads a page count, which fills
          // the integer argument of the over-page-count message.
          final int pageCount = Uty.nonNull(oe.getCapability(), empty).getPageCount(0, Uty.nonNull(oe.getUploadMime(), ""));
          builder.setTitle(R.string.print_now_over_file_size_error);
          builder.setMessage(context.getString(R.string.print_now_over_page_count, pageCount));
        }
        break;

        // Reached by every Office code not named above, including positive codes outside the
        // listed bands and negative codes other than -7.
        default:
          // UNKNOWN ERROR
          builder.setTitle(R.string.err_str_unknown_error);
          builder.setMessage(R.string.err_str_detail_unknown_error);
          break;
      }

    } else if (error instanceof PdfClientException) {
      final PdfClientException pe = (PdfClientException) error;
      // PDF service codes. Unlike the Office switch, unlisted codes are not all treated alike: the
      // default branch splits them by range.
      switch (errorCode) {
        case 1:
          builder.setTitle(R.string.print_now_over_file_size_error);
          builder.setMessage(R.string.print_now_check_pdf_file);
          break;

        // Code 2 gives the page/size-limit pair also used for PageNotFoundException and for local
        // PDF open failures.
        case 2:
          builder.setTitle(R.string.print_file_size_page_limit);
          builder.setMessage(R.string.print_file_size_limit_detail);
          break;

        case 5: {
          final PdfCapability empty = new PdfCapability(new JSONObject());
          // The MIME type is fixed to application/pdf here rather than read from the exception. A
          // missing capability falls back to one built from an empty JSONObject, with 0 as
          // getPageCount's first argument.
          final int pageCount = Uty.nonNull(pe.getCapability(), empty).getPageCount(0, "application/pdf");
          builder.setTitle(R.string.print_now_over_file_size_error);
          builder.setMessage(context.getString(R.string.print_now_over_page_count, pageCount));
        }
        break;

        case 7:
          builder.setTitle(2131624186);
          builder.setMessage(2131624185);
          break;

        // Codes 8 and 10 give the same unsupported text as the default branch gives for unlisted
        // codes below 400. Removing these cases would not change what is shown.
        case 8:
          builder.setTitle(R.string.img_reprint_not_support);
          builder.setMessage(R.string.img_reprint_not_support_detail);
          break;

        case 10:
          builder.setTitle(R.string.img_reprint_not_support);
          builder.setMessage(R.string.img_reprint_not_support_detail);
          break;

        case 12:
          builder.setTitle(R.string.print_now_over_file_size_error);
          // Code 12 repeats the case 5 lookup inline: same MIME, same empty-JSON fallback and same
          // over-page-count message.
          builder.setMessage(context.getString(R.string.print_now_over_page_count, Uty.nonNull(pe.getCapability(), new PdfCapability(new JSONObject())).getPageCount(0, "application/pdf")));
          break;

        // Code 99 is below 400 but gets the corrupted-document text rather than the unsupported
        // text an unlisted code would get.
        case 99:
          builder.setTitle(R.string.print_now_convert_document_error);
          builder.setMessage(R.string.print_now_convert_document_corrupted);
          break;

        default: {
          // Unlisted codes of 400 and up are reported as corrupted documents; everything below
          // 400, including negatives, as unsupported. For example, 404 shows the corrupted text
          // and 3 shows the unsupported text.
          if (400 <= errorCode) {
            builder.setTitle(R.string.print_now_convert_document_error);
            builder.setMessage(R.string.print_now_convert_document_corrupted);
          } else {
            // all other error
            builder.setTitle(R.string.img_reprint_not_support);
            builder.setMessage(R.string.img_reprint_not_support_detail);
          }
        }
        break;
      }
    } else {
      // all other error
      builder.setTitle(R.string.err_str_unknown_error);
      builder.setMessage(R.string.err_str_detail_unknown_error);
    }
    // No buttons are set in this method. createCloudConvertError chains setNegativeButton(OK) on
    // the returned builder.
    return builder;
  }

  /**
   * Checks connectivity exceptions first, then the local PDF converter's error enum. Every path
   * that matches nothing, including null and any Error, drops to the unknown-error text at the
   * end.
   */
  private static AlertDialogFragment.Builder setDialogContext(AlertDialogFragment.Builder builder, Throwable error) {
    // ConnectTimeoutException here is the Apache HttpClient class and is listed separately from
    // the java.net types.
    if (error instanceof UnknownHostException
        || error instanceof SocketTimeoutException
        || error instanceof ConnectException
        || error instanceof ConnectTimeoutException) {
      builder.setTitle(R.string.err_str_connectivity_poor);
      builder.setMessage(R.string.err_str_bad_internet);
      return builder;
    } else if (error instanceof PdfLocalConverterException) {
      // The enum is read straight from the exception's field. A null value, or any value other
      // than the four handled below, falls through to the unknown-error text.
      final PdfLocalConverterException.PdfLocalExceptionError eventError = ((PdfLocalConverterException) error).pdfExceptionError;
      if (eventError != null) {
        // An unopenable file and a non-PDF file get the same page/size-limit pair as
        // PageNotFoundException and PDF code 2.
        if (PdfLocalConverterException.PdfLocalExceptionError.UNOPEN_ERROR == eventError
            || PdfLocalConverterException.PdfLocalExceptionError.NOTPDFFILE_ERROR == eventError) {
          // file is invalid
          builder.setTitle(R.string.print_file_size_page_limit);
          builder.setMessage(R.string.print_file_size_limit_detail);
          return builder;
        } else if (PdfLocalConverterException.PdfLocalExceptionError.UNSUPPORTSDK_ERROR == eventError) {
          builder.setTitle(2131624303);
          builder.setMessage(R.string.print_now_convert_check_internet);
          return builder;
        } else if (PdfLocalConverterException.PdfLocalExceptionError.UNPRINTPDF_ERROR == eventError) {
          // Only this local-converter branch uses the cannot-print-PDF message. The other local
          // errors reuse messages shared with the cloud paths.
          builder.setTitle(2131624877);
          builder.setMessage(R.string.print_now_converting_not_print_pdf);
          return builder;
        }
      }
    }
    // all other error
    builder.setTitle(R.string.err_str_unknown_error);
    builder.setMessage(R.string.err_str_detail_unknown_error);
    return builder;
  }

  public static AlertDialogFragment createTopSelectPleaseWhenNodevice(Context context) {
    // Has only a neutral OK button, so the dialog offers no positive/negative choice to react to.
    return new AlertDialogFragment.Builder(context)
        .setMessage(R.string.global_select_ip_address_message)
        .setNeutralButton(android.R.string.ok)
        .createDialog();
  }

  public static AlertDialogFragment createSelectDeviceOrLaterWhenNodevice(Context context) {
    // Positive means go to device selection and negative means later. These are the only two
    // outcomes a caller handles.
    return new AlertDialogFragment.Builder(context)
        .setMessage(R.string.global_select_ip_address_message_fromapps)
        .setPositiveButton(R.string.global_select_ip_address_message_btn_selectdevice)
        .setNegativeButton(R.string.global_select_ip_address_message_btn_later)
        .createDialog();
  }

  /**
   * Cancelable search progress with a cancel button. The created dialog is passed through
   * Preconditions.checkNotNull before being returned, as in the other connecting and printing
   * progress factories.
   */
  public static ProgressDialogFragment createSearching(Context context) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(context);
    builder.setTitle(context.getString(R.string.title_search_dialog));
    builder.setMessage(context.getString(R.string.global_now_searching));
    builder.setNegativeButton(android.R.string.cancel);
    return Preconditions.checkNotNull(builder.createDialog());
  }

  /**
   * Same shape as createSearching; only the title and message differ.
   */
  public static ProgressDialogFragment createConnectingToMFC(Context context) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(context);
    builder.setTitle(context.getString(R.string.title_connect_dialog));
    builder.setMessage(context.getString(R.string.global_now_connecting));
    builder.setNegativeButton(android.R.string.cancel);
    return Preconditions.checkNotNull(builder.createDialog());
  }

  public static AlertDialogFragment createFaxRxError(Context context) {
    // A single OK button on the negative side, the usual shape for the simple error dialogs in
    // this class.
    return new AlertDialogFragment.Builder(context)
        .setTitle(2131624213)
        .setMessage(R.string.fax_rx_show_error_detail)
        .setNegativeButton(android.R.string.ok)
        .createDialog();
  }

  /**
   * GuidanceCommonDialogFragment takes already resolved strings through chained setters on a new
   * instance rather than a Builder, so every text is looked up from context here. Both button
   * clicks go to the supplied listener.
   */
  public static GuidanceCommonDialogFragment createFaxRxErrorGuidanceDialog(Context context, GuidanceCommonDialogFragment.OnClickListener onClickListener) {
    return new GuidanceCommonDialogFragment()
        .setAttentionImage(R.drawable.messge_warning)
        .setTextHeader(context.getString(R.string.fax_rx_show_error))
        .setTextContext(context.getString(R.string.fax_rx_show_error_guidance_detail))
        .setContentImage(R.drawable.grd_img_guide_reader_fax)
        .setNegativeButton(context.getString(2131624046))
        .setPositiveButton(context.getString(R.string.page_next))
        .setOnButtonClckListener(onClickListener);
  }

  /**
   * Starts from the generic fax error text and overrides it by error type. An
   * HttpResponseException with status 400 gets the upload error. Any other HTTP status gets the
   * scanner-busy text. HttpHostConnectException gets device-not-found. Any other Throwable, or
   * null, keeps the generic text, because instanceof is false for null.
   */
  public static AlertDialogFragment createFaxRxImageError(Context context, Throwable error) {
    String title = context.getString(R.string.fax_error_dialog_title);
    String message = context.getString(R.string.fax_error_dialog_message);

    if (error instanceof HttpResponseException) {
      final HttpResponseException e = (HttpResponseException) error;
      // Only exactly 400 counts as the upload error. For example, 404 or 503 both show the
      // scanner-busy pair.
      if (e.getStatusCode() == 400) {
        title = context.getString(R.string.fax_upload_static_error_title);
        message = context.getString(R.string.fax_upload_static_error_detail);
      } else {
        title = context.getString(R.string.api_err_title_scanner_busy);
        message = context.getString(R.string.api_err_msg_scanner_busy);
      }
    } else if (error instanceof HttpHostConnectException) {
      title = context.getString(R.string.err_str_device_not_found);
      message = context.getString(R.string.err_str_detail_device_not_found);
    }

    return new AlertDialogFragment.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton(android.R.string.ok)
        .createDialog();
  }

  /**
   * Cancelable printing progress with a cancel button, in contrast to
   * createPrintProgressDialogNoCancel below.
   */
  public static ProgressDialogFragment createPrintProgressDialog(Context context) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(context);
    builder.setTitle(context.getString(R.string.title_print_dialog));
    builder.setMessage(context.getString(R.string.global_now_printing));
    builder.setNegativeButton(android.R.string.cancel);
    return Preconditions.checkNotNull(builder.createDialog());
  }

  /**
   * for Cancel not allowed
   */
  public static ProgressDialogFragment createPrintProgressDialogNoCancel(Context context) {
    // Same title and message as createPrintProgressDialog, but the back key and outside touches
    // are disabled. setNegativeButton is called with -1 rather than the cancel string.
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(context);
    builder.setTitle(context.getString(R.string.title_print_dialog));
    builder.setMessage(context.getString(R.string.global_now_printing));
    builder.setCancelable(false);
    builder.setCanceledOnTouchOutside(false);
    builder.setNegativeButton(-1);
    return Preconditions.checkNotNull(builder.createDialog());
  }

  /**
   * Cancelable processing dialog with a cancel button. The created dialog is returned without the
   * checkNotNull wrap used by the fax sending dialog.
   */
  public static ProgressDialogFragment createFaxTxPreProcessingDialog(Context context) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(context);
    builder.setTitle(2131624067);
    builder.setMessage(R.string.global_now_processing);
    builder.setNegativeButton(android.R.string.cancel);

    return builder.createDialog();
  }

  /**
   * Reuses the now-printing message under the fax sending title, so the body text matches the
   * print progress dialogs.
   */
  public static ProgressDialogFragment createFaxSendingProgressDialog(Context context) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(context);
    builder.setTitle(context.getString(R.string.fax_tx_sending));
    builder.setMessage(context.getString(R.string.global_now_printing));
    builder.setNegativeButton(android.R.string.cancel);

    return Preconditions.checkNotNull(builder.createDialog());
  }

  public static AlertDialogFragment createCreatingFaxImageErrorDialog(Context context) {
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
    // The same sys_err_message resource fills both the title and the message.
    builder.setTitle(context.getString(R.string.sys_err_message));
    builder.setMessage(context.getString(R.string.sys_err_message));
    builder.setNegativeButton(android.R.string.ok);

    return builder.createDialog();
  }

  public static AlertDialogFragment createSendFaxErrorDialog(Context context) {
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
    builder.setTitle(context.getString(2131624862));
    // The message comes from createConnectionErrorMessage, so it names the current access point
    // when InetUtil reports a non-empty SSID.
    builder.setMessage(createConnectionErrorMessage(context));
    builder.setNegativeButton(android.R.string.ok);

    return builder.createDialog();
  }

  public static AlertDialogFragment createTooLongPhoneNumsErrorDialog(Context context) {
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
    // The limit of 40 is a literal formatted into the message's placeholder with String.format. It
    // is not read from any setting, so the displayed number changes only here.
    final String message = String.format(context.getString(R.string.fax_rx_error_too_long_phone_numbers), 40);
    builder.setMessage(message);
    builder.setNegativeButton(android.R.string.ok);

    return builder.createDialog();
  }

  public static AlertDialogFragment createCreatingFaxPjlErrorDialog(Context context) {
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
    // A fixed title and detail with one OK button; it takes no input from the failure that
    // triggered it.
    builder.setTitle(context.getString(R.string.add_information_devicemsg));
    builder.setMessage(context.getString(R.string.add_information_devicemsg_detail));
    builder.setNegativeButton(android.R.string.ok);

    return builder.createDialog();
  }

  /*
   * NFC
   */

  public static AlertDialogFragment createHoEventError(Context context, HandOverException error, NdefBrother.CapableFunc capableFunc) {
    // Dispatches by exception family: MBeam and BBeam exceptions have their own mappers, and any
    // other HandOverException, or null, gets the function-based default. capableFunc is threaded
    // through so every fallback can still pick print or scan wording.
    if (error instanceof MBeamException) {
      return createMBeamExceptionDialog(context, (MBeamException) error, capableFunc);
    } else if (error instanceof BBeamException) {
      return createBBeamExceptionDialog(context, (BBeamException) error, capableFunc);
    } else {
      return createDefaultNfcErrorDialog(context, capableFunc);
    }
  }

  /**
   * For a machine-disabled exception, walks the disable reasons in order and returns the power
   * dialog as soon as a Power reason appears. Other reasons are passed over. With reasons [other,
   * Power] the power dialog is shown. An empty list, a list without Power,
   * MBeamNotCapableException and any other MBeamException all get the default NFC dialog.
   */
  private static AlertDialogFragment createMBeamExceptionDialog(Context context, MBeamException exception, NdefBrother.CapableFunc capableFunc) {
    if (exception instanceof MBeamMachineDisableException) {
      final MBeamMachineDisableException mBeamMachineDisableException = (MBeamMachineDisableException) exception;
      for (NdefBrother.DisableBy disableBy : mBeamMachineDisableException.getDisableBy()) {
        switch (disableBy) {
          case Power:
            return new AlertDialogFragment.Builder(context)
                .setTitle(R.string.nfc_dialog_title_error_ho_mb_disable_power)
                .setMessage(R.string.nfc_dialog_msg_error_ho_mb_disable_power)
                .setNegativeButton(android.R.string.ok)
                .createDialog();
          default:
            break;
        }
      }
      // Reached only when the loop found no Power reason. The non-Power disable reasons have no
      // dialog of their own.
      return createDefaultNfcErrorDialog(context, capableFunc);
    } else if (exception instanceof MBeamNotCapableException) {
      return createDefaultNfcErrorDialog(context, capableFunc);
    } else {
      return createDefaultNfcErrorDialog(context, capableFunc);
    }
  }

  /**
   * Maps each BBeam subtype's error enum to its own title and message. Unlisted print and scan
   * error values fall back to createDefaultNfcErrorDialog. Unlisted Wi-Fi Direct values instead
   * get a fixed dialog that ignores capableFunc. A null enum from getError would throw
   * NullPointerException in the switch.
   */
  private static AlertDialogFragment createBBeamExceptionDialog(Context context, BBeamException exception, NdefBrother.CapableFunc capableFunc) {
    if (exception instanceof BBeamPrintErrorException) {
      final BBeamPrintErrorException e = (BBeamPrintErrorException) exception;
      switch (e.getError()) {
        // Uses the same title and message ids as the ErrorPrintNoResponse case of
        // createPrintErrorDialog. Here the whole message is shown, not just its first paragraph.
        case MFC_ERROR:
          return new AlertDialogFragment.Builder(context)
              .setTitle(2131624258)
              .setMessage(2131624257)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        case MEMORY_SECURITY:
          return new AlertDialogFragment.Builder(context)
              .setTitle(R.string.nfc_dialog_title_error_ho_bb_print_memory)
              .setMessage(R.string.nfc_dialog_msg_error_ho_bb_print_memory)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        case SFL:
          return new AlertDialogFragment.Builder(context)
              .setTitle(R.string.nfc_dialog_title_error_ho_bb_print_sfl)
              .setMessage(R.string.nfc_dialog_msg_error_ho_bb_print_sfl)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        case SFL_COPY_MAX:
          return new AlertDialogFragment.Builder(context)
              .setTitle(R.string.nfc_dialog_title_error_ho_bb_print_sfl_max)
              .setMessage(R.string.nfc_dialog_msg_error_ho_bb_print_sfl_max)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        default:
          return createDefaultNfcErrorDialog(context, capableFunc);
      }
    } else if (exception instanceof BBeamScanErrorException) {
      final BBeamScanErrorException e = (BBeamScanErrorException) exception;
      switch (e.getError()) {
        // Scan memory errors use scan-specific resources, separate from the print MEMORY_SECURITY
        // case above, even though both enums have a value with this name.
        case MEMORY_SECURITY:
          return new AlertDialogFragment.Builder(context)
              .setTitle(R.string.nfc_dialog_title_error_ho_bb_scan_memory)
              .setMessage(R.string.nfc_dialog_msg_error_ho_bb_scan_memory)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        case OPEN_TOP_COVER:
          return new AlertDialogFragment.Builder(context)
              .setTitle(R.string.nfc_dialog_title_error_ho_bb_scan_top_cover)
              .setMessage(R.string.nfc_dialog_msg_error_ho_bb_scan_top_cover)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        case OPEN_ADF:
          return new AlertDialogFragment.Builder(context)
              .setTitle(R.string.nfc_dialog_title_error_ho_bb_scan_adf)
              .setMessage(R.string.nfc_dialog_msg_error_ho_bb_scan_adf)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        case RESOURCE:
          return new AlertDialogFragment.Builder(context)
              .setTitle(R.string.nfc_dialog_title_error_ho_bb_scan_resource)
              .setMessage(R.string.nfc_dialog_msg_error_ho_bb_scan_resource)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        case SFL:
          return new AlertDialogFragment.Builder(context)
              .setTitle(R.string.nfc_dialog_title_error_ho_bb_scan_sfl)
              .setMessage(R.string.nfc_dialog_msg_error_ho_bb_scan_sfl)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        default:
          return createDefaultNfcErrorDialog(context, capableFunc);
      }
    } else if (exception instanceof BBeamWifiDirectErrorException) {
      final BBeamWifiDirectErrorException e = (BBeamWifiDirectErrorException) exception;
      switch (e.getError()) {
        case CONNECTING_AS_CLIENT:
          return new AlertDialogFragment.Builder(context)
              .setTitle(R.string.nfc_dialog_title_error_ho_bb_wfd_mfc_client)
              .setMessage(R.string.nfc_dialog_msg_error_ho_bb_wfd_mfc_client)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        case CONNECTION_MAX:
          return new AlertDialogFragment.Builder(context)
              .setTitle(R.string.nfc_dialog_title_error_ho_bb_wfd_max)
              .setMessage(R.string.nfc_dialog_msg_error_ho_bb_wfd_max)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        // Any other Wi-Fi Direct error shows the same dialog as createHandOverIOException's
        // non-skipped failure and the Wi-Fi Direct branch of createPrintErrorDialog.
        default:
          return new AlertDialogFragment.Builder(context)
              .setTitle(2131624284)
              .setMessage(2131624283)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
      }
    } else {
      return createDefaultNfcErrorDialog(context, capableFunc);
    }
  }

  /**
   * FailedHandOverIOException is split on its NDEF CDR list. An empty list gives the internal
   * hand-over error. A non-empty list with a skipped-P2P cause gives the skipped text. Otherwise
   * it gets the shared Wi-Fi Direct failure dialog. Any other HandOverIOException gets the
   * function-based default.
   */
  public static AlertDialogFragment createHandOverIOException(Context context, HandOverIOException exception, NdefBrother.CapableFunc capableFunc) {
    if (exception instanceof FailedHandOverIOException) {
      final FailedHandOverIOException e = (FailedHandOverIOException) exception;
      if (e.getNdefCDRList().isEmpty()) {
        return new AlertDialogFragment.Builder(context)
            .setTitle(R.string.nfc_dialog_title_error_ho_internal)
            .setMessage(R.string.nfc_dialog_msg_error_ho)
            .setNegativeButton(android.R.string.ok)
            .createDialog();
      } else {
        if (e.isCauseSkippedP2p()) {
          return new AlertDialogFragment.Builder(context)
              .setTitle(R.string.nfc_dialog_title_error_ho_bb_skipped)
              .setMessage(R.string.nfc_dialog_msg_error_ho_bb_skipped)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        } else {
          return new AlertDialogFragment.Builder(context)
              .setTitle(2131624284)
              .setMessage(2131624283)
              .setNegativeButton(android.R.string.ok)
              .createDialog();
        }
      }
    } else {
      return createDefaultNfcErrorDialog(context, capableFunc);
    }
  }

  /**
   * Print and Scan get their own hand-over failure text; every other CapableFunc gets the internal
   * error text. A null capableFunc makes the enum switch throw NullPointerException, so every
   * caller in this class passes it through unchanged.
   */
  public static AlertDialogFragment createDefaultNfcErrorDialog(Context context, NdefBrother.CapableFunc capableFunc) {
    switch (capableFunc) {
      case Print:
        return new AlertDialogFragment.Builder(context)
            .setTitle(R.string.nfc_dialog_title_error_ho_print)
            .setMessage(R.string.nfc_dialog_msg_error_ho_print)
            .setNegativeButton(android.R.string.ok)
            .createDialog();
      case Scan:
        return new AlertDialogFragment.Builder(context)
            .setTitle(R.string.nfc_dialog_title_error_ho_scan)
            .setMessage(R.string.nfc_dialog_msg_error_ho_scan)
            .setNegativeButton(android.R.string.ok)
            .createDialog();
      default:
        return new AlertDialogFragment.Builder(context)
            .setTitle(R.string.nfc_dialog_title_error_ho_internal)
            .setMessage(R.string.nfc_dialog_msg_error_ho)
            .setNegativeButton(android.R.string.ok)
            .createDialog();
    }
  }

  /*
   * Print
   */

  public static DialogFragment createCopyWifiErrorDialog(Context context) {
    // Uses a close button rather than OK. The message is the SSID-aware connection hint from
    // createConnectionErrorMessage.
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
    builder.setTitle(R.string.err_str_device_not_found);
    builder.setMessage(createConnectionErrorMessage(context));
    builder.setNegativeButton(R.string.global_close_button);
    return builder.createDialog();
  }

  /**
   * Each case returns its own dialog, and states without a case get the unknown-error text with a
   * close button. A null printState makes the switch throw NullPointerException.
   */
  public static DialogFragment createPrintErrorDialog(Context context, PrintState printState, boolean useWifiDirect) {
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
    switch (printState) {
      case ErrorPrintConnectionFailure:
        // Over Wi-Fi Direct the SSID-based hint would not apply, so the fixed Wi-Fi Direct failure
        // dialog is used, shared with the NFC hand-over paths.
        if (useWifiDirect) {
          // printing using WiFi Direct
          builder.setTitle(2131624284);
          builder.setMessage(2131624283);
          builder.setNegativeButton(R.string.global_close_button);
          return builder.createDialog();
        } else {
          builder.setTitle(R.string.err_str_device_not_found);
          builder.setMessage(createConnectionErrorMessage(context));
          builder.setNegativeButton(R.string.global_close_button);
          return builder.createDialog();
        }
      case ErrorUSBPrintConnectionFailure:
        builder.setTitle(R.string.err_str_device_not_found);
        // A USB connection failure shows a USB detail message instead of the Wi-Fi access point
        // hint.
        builder.setMessage(R.string.global_error_usb_detail);
        builder.setNegativeButton(R.string.global_close_button);
        return builder.createDialog();
      case ErrorPrintNoResponse:
        // Only the first paragraph is shown. Splitting "A\n\nB" gives ["A", "B"] and shows "A".
        // Text with no blank line comes back as a single element, so messages[0] always exists.
        final String[] messages = context.getString(2131624257).split("\n\n");
        builder.setTitle(2131624258);
        builder.setMessage(messages[0]);
        builder.setNegativeButton(R.string.global_close_button);
        return builder.createDialog();
      case ErrorESConnectionFailure:
        builder.setTitle(R.string.err_str_esl_connection_error);
        builder.setMessage(R.string.err_str_esl_connection_detail);
        builder.setNegativeButton(R.string.global_close_button);
        return builder.createDialog();
      case ErrorESOverHeat:
        builder.setTitle(R.string.api_err_title_eco);
        builder.setMessage(R.string.api_err_msg_eco);
        builder.setNegativeButton(R.string.global_close_button);
        return builder.createDialog();
      case ErrorESNoSdCard:
        builder.setTitle(R.string.err_str_file_no_storage);
        builder.setMessage(R.string.err_str_file_no_storage_detail);
        builder.setNegativeButton(R.string.global_close_button);
        return builder.createDialog();
      case ErrorESOutOfMemory:
        builder.setTitle(R.string.err_str_unknown_error);
        builder.setMessage(R.string.err_str_detail_unknown_error);
        builder.setNegativeButton(R.string.global_close_button);
        return builder.createDialog();
      case ErrorESNoDefine:
        builder.setTitle(R.string.err_str_esl_action_no_defined);
        builder.setMessage(R.string.err_str_esl_action_no_detail);
        builder.setNegativeButton(R.string.global_close_button);
        return builder.createDialog();
      case ErrorPrintNoSupportedParameter:
        builder.setTitle(R.string.api_err_title_unsupported_page);
        builder.setMessage(R.string.api_err_msg_unsupported_page);
        builder.setNegativeButton(R.string.global_close_button);
        return builder.createDialog();
      // The only case here with both a positive and a negative button. The negative is labelled
      // cancel instead of close, leaving the caller a second action.
      case ErrorGCPOffline:
        builder.setTitle(R.string.err_str_gcp_offline);
        builder.setMessage(R.string.err_str_gcp_offline_detail);
        builder.setPositiveButton(2131624550);
        builder.setNegativeButton(R.string.global_cancel_button);
        return builder.createDialog();
      // Unlike the other cases, which use the close label, this case and the paper-empty case use
      // the platform OK label.
      case ErrorGCPNotExist:
        builder.setTitle(R.string.err_str_gcp_not_exist);
        builder.setMessage(R.string.err_str_gcp_not_exist_detail);
        builder.setNegativeButton(android.R.string.ok);
        return builder.createDialog();
      case ErrorESPaperEmpty:
        builder.setTitle(R.string.err_str_paper_empty_setting_title);
        builder.setMessage(R.string.err_str_paper_empty_setting_detail);
        builder.setNegativeButton(android.R.string.ok);
        return builder.createDialog();
      default:
        // Also reached by states named in PrintState but not handled above, and shows the same
        // text as ErrorESOutOfMemory.
        builder.setTitle(R.string.err_str_unknown_error);
        builder.setMessage(R.string.err_str_detail_unknown_error);
        builder.setNegativeButton(R.string.global_close_button);
        return builder.createDialog();
    }
  }

  /*
   * Scan
   */
  public static ScanProgressDialogFragment createScanDialog(Context context, int pageReaded) {
    // pageReaded sets the dialog's starting page count through setDefaultPageReaded. The negative
    // button uses the scan-progress label rather than a generic cancel.
    final ScanProgressDialogFragment.Builder builder = new ScanProgressDialogFragment.Builder(context);
    builder.setTitle(context.getString(R.string.scan_progress_title));
    builder.setNegativeButton(R.string.scan_progress_button);
    builder.setDefaultPageReaded(pageReaded);

    return builder.createDialog();
  }

  public static AlertDialogFragment createScanNextDialog(Context context) {
    // Negative finishes the scan and positive keeps scanning; the caller decides what each does.
    return new AlertDialogFragment.Builder(context)
        .setMessage(R.string.scan_next_documnet)
        .setNegativeButton(R.string.scan_progress_finish_scan)
        .setPositiveButton(R.string.scan_progress_keep_scanning)
        .createDialog();
  }

  /**
   * Any error that is not a BrScanException, including null, is treated as ErrorScanUnknown and
   * gets the unknown-error text. States are compared with constant.equals(state), so a null from
   * getScanState also reaches the final else without throwing.
   */
  public static AlertDialogFragment createScanErrorDialog(Context context, Throwable error, DeviceBase device) {
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
    ScanState state = ScanState.ErrorScanUnknown;
    if (error instanceof BrScanException) {
      state = ((BrScanException) error).getScanState();
    }

    // Cover open, cover open during scanning, document jam and no paper are the only states given
    // both a negative and a positive button. Every other state gets a single close button.
    if (ScanState.ErrorScanADFCoverOpen.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_COVER_Open);
      builder.setMessage(R.string.err_str_Scan_COVER_Open_detail);
      builder.setNegativeButton(2131624546);
      builder.setPositiveButton(2131624051);
    } else if (ScanState.ErrorScanCardTrayClose.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_CARDTRAY_is_Close);
      builder.setMessage(R.string.err_str_Scan_CARDTRAY_is_Close_detail);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanCardTrayOpen.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_CARDTRAY_is_Open);
      builder.setMessage(R.string.err_str_Scan_CARDTRAY_is_Open_detail);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanConnectionFailure.equals(state) || ScanState.ErrorScanDeviceNotFound.equals(state)) {
      builder.setTitle(R.string.err_str_device_not_found);
      builder.setMessage(createConnectionErrorMessage(context));
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanCoverOpen.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_SCANNING_Cover_Open);
      builder.setMessage(R.string.err_str_Scan_SCANNING_Cover_Open_detail);
      builder.setNegativeButton(2131624546);
      builder.setPositiveButton(2131624051);
    } else if (ScanState.ErrorScanDeviceMemoryFull.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_DEVICE_Memory_FULL);
      builder.setMessage(R.string.err_str_Scan_DEVICE_Memory_FULL_detail);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanDocumentJam.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_DOCUMENT_JAM);
      builder.setMessage(R.string.err_str_Scan_DOCUMENT_JAM_detail);
      builder.setNegativeButton(2131624546);
      builder.setPositiveButton(2131624051);
    } else if (ScanState.ErrorScanDuplexSizeTooLarge.equals(state)) {
      builder.setTitle(R.string.page_size_too_large);
      builder.setMessage(R.string.page_size_too_large_detail);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanInvalidADFBusinessCardScanRequest.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_INVALID_ADF_BUSINESSCARD_SCAN_REQUEST);
      builder.setMessage(R.string.err_str_Scan_INVALID_ADF_BUSINESSCARD_SCAN_REQUEST_detail);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanMultiFeed.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_MULTI_FEED);
      builder.setMessage(R.string.err_str_Scan_MULTI_FEED_detail);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanNoPaper.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_NO_PAPER);
      builder.setMessage(R.string.err_str_Scan_NO_PAPER_detail);
      builder.setNegativeButton(2131624546);
      builder.setPositiveButton(2131624051);
    } else if (ScanState.ErrorScanScannerBusy.equals(state)) {
      builder.setTitle(R.string.api_err_title_scanner_busy);
      builder.setMessage(R.string.api_err_msg_scanner_busy);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanSecureLock.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_SECUREMODE_BLOCKED);
      builder.setMessage(R.string.err_str_Scan_SECUREMODE_BLOCKED_detail);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanTopCoverOpenDuringCardSlotScanning.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_TOP_COVER_OPEN_DURING_CARDSLOT_SCANNING);
      builder.setMessage(R.string.err_str_Scan_TOP_COVER_OPEN_DURING_CARDSLOT_SCANNING_detail);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanTopCoverOpenBeforeCardSlotScanning.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_TOP_COVER_OPEN_BEFORE_CARDSLOT_SCANNING);
      builder.setMessage(R.string.err_str_Scan_TOP_COVER_OPEN_BEFORE_CARDSLOT_SCANNING_detail);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanCardInsertDuringADFScanning.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_CARD_INSERT_DURING_ADF_SCANNING);
      builder.setMessage(R.string.err_str_Scan_CARD_INSERT_DURING_ADF_SCANNING_detail);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanNoCardInCardSlot.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_NO_CARD_IN_CARDSLOT);
      builder.setMessage(R.string.err_str_Scan_NO_CARD_IN_CARDSLOT_detail);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanJamInCardSlot.equals(state)) {
      builder.setTitle(R.string.err_str_Scan_JAM_IN_CARDSLOT);
      builder.setMessage(R.string.err_str_Scan_JAM_IN_CARDSLOT_detail);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanInvalidArgument.equals(state)) {
      builder.setTitle(R.string.err_str_reading_failure_title);
      builder.setMessage(R.string.err_str_reading_failure_description);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanWrongSwitch.equals(state)) {
      // The three remote-UI setting states clear the title with null, so only the message text
      // appears.
      builder.setTitle(null);
      builder.setMessage(R.string.err_str_remote_ui_setting_invalid_scan);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanSetInBoth.equals(state)) {
      builder.setTitle(null);
      builder.setMessage(R.string.err_str_remote_ui_setting_in_both);
      builder.setNegativeButton(R.string.global_close_button);
    } else if (ScanState.ErrorScanAutoStartMode.equals(state)) {
      builder.setTitle(null);
      builder.setMessage(R.string.err_str_remote_ui_setting_auto_start_mode);
      builder.setNegativeButton(R.string.global_close_button);
    } else {
      // Unknown error
      builder.setTitle(R.string.err_str_unknown_error);
      builder.setMessage(R.string.err_str_detail_unknown_error);
      builder.setNegativeButton(R.string.global_close_button);
    }
    return builder.createDialog();
  }

  /*
    Common
   */

  public static AlertDialogFragment createJpegOrPdfDialog(Context context, boolean isPrint) {
    // isPrint chooses the print photo-format labels. false chooses the scan output-type labels,
    // where the second item is the multi-page PDF label.
    int title;
    String jpegTitle;
    String pdfTitle;
    if (isPrint) {
      title = R.string.print_photo_format;
      jpegTitle = context.getString(R.string.print_photo_format_jpeg);
      pdfTitle = context.getString(R.string.print_photo_format_pdf);
    } else {
      title = R.string.scan_home_outputtype;
      jpegTitle = context.getString(R.string.scan_home_outputtype_jpeg);
      pdfTitle = context.getString(R.string.scan_home_outputtype_multipage_pdf);
    }
    // The item order is fixed in both modes: index 0 is always JPEG and index 1 is always PDF, so
    // a caller can map a selection index straight to a format.
    return new AlertDialogFragment.Builder(context)
        .setTitle(title)
        .setItems(new CharSequence[]{jpegTitle, pdfTitle})
        .createDialog();
  }

  /**
   * Saving progress dialog
   */
  public static ProgressDialogFragment createSavingDialog(Context context) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(context);
    // The trailing "..." is appended to the resolved string in code rather than being part of the
    // resource.
    builder.setMessage(context.getString(R.string.global_now_saving) + "...");
    builder.setNegativeButton(-1);
    return builder.createDialog();
  }

  /**
   * Saving dialog
   */
  public static ProgressDialogFragment createScanSavingDialog(Context context, int nProgress) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(context);
    // nProgress is passed to context.getString, so it must be a string resource id, not a count or
    // percentage. The result gets "..." appended as in createSavingDialog.
    builder.setMessage(context.getString(nProgress) + "...");
    builder.setNegativeButton(-1);
    return builder.createDialog();
  }

  /**
   * create printFiles not printed Dialog
   *
   * @param ctx Context
   * @return AlertDialogFragment AlertDialogFragment
   */
  public static AlertDialogFragment createPrintFilesNotPrintedDialog(Context ctx) {
    // Same title and message as createCloseCheckDialogFragment and the print branch of
    // createEditDiscardDialog. Here the positive button is labelled yes rather than OK.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.print_file_not_print_notice)
        .setMessage(R.string.err_str_detail_print_file_not_printed)
        .setPositiveButton(android.R.string.yes)
        .setNegativeButton(android.R.string.cancel)
        .createDialog();
  }

  /**
   * create deviceChanged Dialog
   *
   * @param ctx      Context
   * @param support  func list
   * @param nodevice flag passed to the dialog
   * @return DeviceChangedDialogFragment DeviceChangedDialogFragment
   */
  public static DeviceChangedDialogFragment createDeviceChangedDialog(final Context ctx, final FuncList support, boolean nodevice) {
    // Builds the message as a header, then one "\n- label" line per visible supported function,
    // then a tail. If support holds ScanFunc and PrintFunc, both visible, the print line comes
    // first because the outer loop follows FUNCCLASS order.
    final StringBuffer buf = new StringBuffer();
    buf.append(ctx.getString(R.string.migrate_device_change_detail));
    for (Class c : FUNCCLASS) {
      for (FuncBase f : support) {
        // Matching needs the exact class, so a subclass of a listed function is not listed.
        // Functions whose visibility is anything other than View.VISIBLE are skipped. A class that
        // appears twice in support produces two lines.
        if (c.equals(f.getClass()) && f.getVisibility() == View.VISIBLE) {
          final Integer resid = FUNC2RESID.get(f.getClass());
          // Since f.getClass() equals c and every FUNCCLASS entry is mapped, this lookup misses
          // only if the two tables drift apart. A miss silently omits that function.
          if (resid == null) continue;
          buf.append("\n- ").append(ctx.getString(resid));
        }
      }
    }
    // The tail is appended directly after the last function line; any separator has to come from
    // the resource text itself.
    buf.append(ctx.getString(R.string.migrate_device_change_detail_tail));
    // nodevice is handed to the fragment unchanged; this method does not read it.
    return new DeviceChangedDialogFragment(buf.toString(), nodevice);
  }

  /**
   * create cloudservice signout confirmation warnings
   *
   * @param ctx              Context
   * @param username         username
   * @return AlertDialogFragment
   */
  public static DialogFragment createCloudServiceSignOutWarning(Context ctx, String username) {
    return new AlertDialogFragment.Builder(ctx)
        .setTitle(R.string.cloud_service_signout_confirm_dialog_title)
        .setMessage(ctx.getString(R.string.cloud_service_signout_confirm_dialog_messaage, username))
        .setPositiveButton(android.R.string.ok)
        .setNegativeButton(android.R.string.cancel)
        .createDialog();
  }

  /**
   * create cloudservice error
   *
   * @param ctx              Context
   * @param title            String title
   * @param message          String detail message
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createCloudServiceErrorDialog(Context ctx, String title, String message) {
    // Title and message come from the caller as plain strings. The single button is positive OK.
    return new AlertDialogFragment.Builder(ctx)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok)
        .createDialog();
  }

  /**
   * Cannot be canceled Progress Dialog for Cloud Service Sign-In
   */
  public static ProgressDialogFragment createCloudserviceSignInProgressNoCancel(Context ctx) {
    // Neither the back key nor outside touches dismiss this sign-in progress, and
    // setNegativeButton receives -1 instead of a label.
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(ctx);
    builder.setMessage(R.string.global_now_processing);
    builder.setCancelable(false);
    builder.setCanceledOnTouchOutside(false);
    builder.setNegativeButton(-1);
    return builder.createDialog();
  }

  /**
   * Progress Dialog for Cloud Service get cloud list
   */
  public static ProgressDialogFragment createCloudserviceGetListProgress(Context ctx) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(ctx);
    // Has a cancel button and ignores outside touches, but the back key keeps the builder's
    // default cancelable setting.
    builder.setTitle(2131624067);
    builder.setMessage(R.string.global_now_processing);
    builder.setNegativeButton(android.R.string.cancel);
    builder.setCanceledOnTouchOutside(false);
    return builder.createDialog();
  }

  /**
   * Progress Dialog for Cloud Service file download
   */
  public static ProgressDialogFragment createCloudserviceDownloadProgress(Context ctx, String fileName) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(ctx);
    builder.setTitle(2131624067);
    // The file name is shown verbatim as the message, with no formatting or truncation here.
    builder.setMessage(fileName);
    builder.setNegativeButton(android.R.string.cancel);
    builder.setCanceledOnTouchOutside(false);
    return builder.createDialog();
  }

  /**
   * create CartridgeNumberDialog
   *
   * @param ctx            Context
   * @param mapCMYK        cartridge numbers per color
   * @param supply         SupplyInfo  supply
   * @param addedImageUri  Uri  image uri
   * @param noycolor       selects the message resource
   * @return CartridgeNumberDialogFragment
   */
  public static DialogFragment createCartridgeNumberDialog(final Context ctx,
                                                           final Map<CMYK, String> mapCMYK,
                                                           final SupplyInfo supply,
                                                           final Uri addedImageUri,
                                                           boolean noycolor) {
    // noycolor picks the message: true uses the _y resource and false uses the _cmyk resource. The
    // cartridge map and image Uri go to the fragment in both cases.
    if (noycolor) {
      return new CartridgeNumberDialogFragment(ctx, mapCMYK, R.string.plugin_inputcdcartridge_mainmsg_y, addedImageUri);
    } else {
      return new CartridgeNumberDialogFragment(ctx, mapCMYK, R.string.plugin_inputcdcartridge_mainmsg_cmyk, addedImageUri);
    }
  }

  /**
   * create previous Files not Saved Dialog
   *
   * @param ctx Context
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createScanFilesNotSaveDialog(Context ctx) {
    // Scan counterpart of createPrintFilesNotPrintedDialog, with the same yes/cancel buttons.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.scan_file_not_save_notice)
        .setMessage(R.string.err_str_scan_file_not_saved)
        .setPositiveButton(android.R.string.yes)
        .setNegativeButton(android.R.string.cancel)
        .createDialog();
  }

  /**
   * create nfc disable for scan error
   *
   * @param ctx Context
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createNfcDisableScanErrorDialog(Context ctx) {
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(ctx)
        .setTitle(2131624245)
        .setMessage(R.string.nfc_dialog_msg_scan_setting);
    // Before Jelly Bean the dialog offers only a single OK. From Jelly Bean on it offers yes and
    // no, so callers get a positive result only on newer releases.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      builder.setNegativeButton(android.R.string.ok);
    } else {
      builder.setPositiveButton(android.R.string.yes);
      builder.setNegativeButton(android.R.string.no);
    }
    return builder.createDialog();
  }

  /**
   * create nfc disable for print error
   *
   * @param ctx Context
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createNfcDisablePrintErrorDialog(Context ctx) {
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(ctx)
        .setTitle(2131624243)
        .setMessage(R.string.nfc_dialog_msg_print_setting);
    // Same version split as the scan variant, but on newer releases the positive button is
    // labelled OK instead of yes.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      builder.setNegativeButton(android.R.string.ok);
    } else {
      builder.setPositiveButton(android.R.string.ok);
      builder.setNegativeButton(android.R.string.no);
    }
    return builder.createDialog();
  }

  /**
   * create fax number list Dialog
   *
   * @param ctx      Context
   * @param contacts the fax number list
   * @param domain   the domain
   * @return FaxNumListDialogFragment
   */
  public static FaxNumListDialogFragment createFaxListDialog(Context ctx, FaxTxPhoneBookListAdapter.FaxNumList contacts, String domain) {
    // The title and hint strings are resolved here. The contacts list and domain are passed to the
    // fragment as given.
    return new FaxNumListDialogFragment(ctx.getString(R.string.rdf_info_multi_contacts_title),
        ctx.getString(R.string.rdf_error_msg_scroll),
        contacts, domain);
  }

  /**
   * create fax number input error Dialog
   *
   * @param ctx Context
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createFaxNumErrorDialog(Context ctx) {
    // The literal 10 fills the placeholder of the improper-value message, so the displayed number
    // changes only here. getString runs before the checkNotNull call on ctx.
    final String message = String.format(ctx.getString(R.string.dlg_msg_err_input_improper_values), 10);
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setMessage(message)
        .setPositiveButton(android.R.string.ok)
        .createDialog();
  }

  /**
   * create fax tx can not add input contacts error Dialog
   *
   * @param ctx Context
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createFaxTxCannotAddNumErrorDialog(Context ctx) {
    // Only a positive OK button; there is no title.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setMessage(R.string.dialog_fails_to_add_another_contact)
        .setPositiveButton(android.R.string.ok)
        .createDialog();
  }

  /**
   * create Scan TimeOut Error Dialog
   *
   * @param ctx Context
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createScanTimeOutErrorDialog(Context ctx) {
    // Fixed timeout texts with a positive OK; nothing about the failed scan is passed in.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.event_failed_title_scan_timeout)
        .setMessage(R.string.event_failed_msg_scan_timeout)
        .setPositiveButton(android.R.string.ok)
        .createDialog();
  }

  /*
   * Bluetooth confirm
   */
  public static AlertDialogFragment createBlueTConfirmOpenDialog(Context ctx) {
    // OK and cancel give the caller two results to decide whether to proceed.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.blueT_confirm_title)
        .setMessage(R.string.blueT_confirm_message)
        .setPositiveButton(android.R.string.ok)
        .setNegativeButton(android.R.string.cancel)
        .createDialog();
  }

  /**
   * create validateDevice failed Dialog
   *
   * @param ctx              Context
   * @param message          the message
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createValidateDeviceFailedDialog(Context ctx, String message, final boolean showNetworkError) {
    // The network-switch hint is appended on a new line only when switching is supported and
    // showNetworkError is true. For example, "Failed" becomes "Failed\n" plus the hint text.
    // Otherwise the message is used as given.
    final String buildMessage = NetworkSwitch.isNetworkSwitchSupported() && showNetworkError
        ? message + (ctx != null ? "\n" + ctx.getString(R.string.network_switch_hint) : "")
        : message;
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.global_message)
        .setMessage(buildMessage)
        .setPositiveButton(android.R.string.ok);
    // Uses the same condition as the message, so the hint text and the neutral network-switch
    // button always appear together.
    if (NetworkSwitch.isNetworkSwitchSupported() && showNetworkError) {
      builder.setNeutralButton(R.string.network_switch_title);
    }
    return builder.createDialog();
  }

  /**
   * create EvernoteDownloadFailedDialog
   *
   * @param ctx     Context
   * @param message the message
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createEvernoteDownloadFailedDialog(Context ctx, final String title, final String message) {
    // Differs from createEvernoteDownloadErrorDialog only in labelling its single negative button
    // cancel instead of OK.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton(android.R.string.cancel)
        .createDialog();
  }

  /**
   * create EvernoteDownloadErrorDialog
   *
   * @param ctx     Context
   * @param message the message
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createEvernoteDownloadErrorDialog(Context ctx, final String title, final String message) {
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton(android.R.string.ok)
        .createDialog();
  }

  /**
   * create print TimeOut Error Dialog
   *
   * @param ctx Context
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createPrintTimeOutErrorDialog(Context ctx) {
    // Pairs a positive button with cancel, so the caller can offer a follow-up action after a
    // print timeout.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.msg_print_timeout)
        .setMessage(R.string.msg_print_timeout_detail)
        .setPositiveButton(2131624550)
        .setNegativeButton(android.R.string.cancel)
        .createDialog();
  }

  /**
   * create Scan Retry Dialog
   *
   * @param ctx Context
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createRetryScanDialog(Context ctx, ScanState errCode) {
    // Mirrors the state mapping of createScanErrorDialog but gives every state the same button
    // pair. Connection failure, device-not-found, business-card request and invalid-argument have
    // no branch here and get the unknown-error text, as does a null errCode.
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx));

    if (ScanState.ErrorScanADFCoverOpen.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_COVER_Open);
      builder.setMessage(R.string.err_str_Scan_COVER_Open_detail);
    } else if (ScanState.ErrorScanCardTrayClose.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_CARDTRAY_is_Close);
      builder.setMessage(R.string.err_str_Scan_CARDTRAY_is_Close_detail);
    } else if (ScanState.ErrorScanCardTrayOpen.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_CARDTRAY_is_Open);
      builder.setMessage(R.string.err_str_Scan_CARDTRAY_is_Open_detail);
    } else if (ScanState.ErrorScanCoverOpen.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_SCANNING_Cover_Open);
      builder.setMessage(R.string.err_str_Scan_SCANNING_Cover_Open_detail);
    } else if (ScanState.ErrorScanDeviceMemoryFull.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_DEVICE_Memory_FULL);
      builder.setMessage(R.string.err_str_Scan_DEVICE_Memory_FULL_detail);
    } else if (ScanState.ErrorScanDocumentJam.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_DOCUMENT_JAM);
      builder.setMessage(R.string.err_str_Scan_DOCUMENT_JAM_detail);
    } else if (ScanState.ErrorScanDuplexSizeTooLarge.equals(errCode)) {
      builder.setTitle(R.string.page_size_too_large);
      builder.setMessage(R.string.page_size_too_large_detail);
    } else if (ScanState.ErrorScanMultiFeed.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_MULTI_FEED);
      builder.setMessage(R.string.err_str_Scan_MULTI_FEED_detail);
    } else if (ScanState.ErrorScanNoPaper.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_NO_PAPER);
      builder.setMessage(R.string.err_str_Scan_NO_PAPER_detail);
    } else if (ScanState.ErrorScanScannerBusy.equals(errCode)) {
      builder.setTitle(R.string.api_err_title_scanner_busy);
      builder.setMessage(R.string.api_err_msg_scanner_busy);
    } else if (ScanState.ErrorScanSecureLock.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_SECUREMODE_BLOCKED);
      builder.setMessage(R.string.err_str_Scan_SECUREMODE_BLOCKED_detail);
    } else if (ScanState.ErrorScanTopCoverOpenDuringCardSlotScanning.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_TOP_COVER_OPEN_DURING_CARDSLOT_SCANNING);
      builder.setMessage(R.string.err_str_Scan_TOP_COVER_OPEN_DURING_CARDSLOT_SCANNING_detail);
    } else if (ScanState.ErrorScanTopCoverOpenBeforeCardSlotScanning.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_TOP_COVER_OPEN_BEFORE_CARDSLOT_SCANNING);
      builder.setMessage(R.string.err_str_Scan_TOP_COVER_OPEN_BEFORE_CARDSLOT_SCANNING_detail);
    } else if (ScanState.ErrorScanCardInsertDuringADFScanning.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_CARD_INSERT_DURING_ADF_SCANNING);
      builder.setMessage(R.string.err_str_Scan_CARD_INSERT_DURING_ADF_SCANNING_detail);
    } else if (ScanState.ErrorScanNoCardInCardSlot.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_NO_CARD_IN_CARDSLOT);
      builder.setMessage(R.string.err_str_Scan_NO_CARD_IN_CARDSLOT_detail);
    } else if (ScanState.ErrorScanJamInCardSlot.equals(errCode)) {
      builder.setTitle(R.string.err_str_Scan_JAM_IN_CARDSLOT);
      builder.setMessage(R.string.err_str_Scan_JAM_IN_CARDSLOT_detail);
    } else if (ScanState.ErrorScanWrongSwitch.equals(errCode)) {
      // As in createScanErrorDialog, the remote-UI setting states clear the title and show only
      // the message.
      builder.setTitle(null);
      builder.setMessage(R.string.err_str_remote_ui_setting_invalid_scan);
    } else if (ScanState.ErrorScanSetInBoth.equals(errCode)) {
      builder.setTitle(null);
      builder.setMessage(R.string.err_str_remote_ui_setting_in_both);
    } else if (ScanState.ErrorScanAutoStartMode.equals(errCode)) {
      builder.setTitle(null);
      builder.setMessage(R.string.err_str_remote_ui_setting_auto_start_mode);
    } else {
      // Unknown error
      builder.setTitle(R.string.err_str_unknown_error);
      builder.setMessage(R.string.err_str_detail_unknown_error);
    }

    // The buttons are set after the branch chain, so every state, including unknown, gets the same
    // negative and positive pair.
    builder.setNegativeButton(2131624112);
    builder.setPositiveButton(2131624109);

    return builder.createDialog();
  }

  /**
   * create Cannot use Cancel button Dialog
   *
   * @param ctx Context
   * @return ProgressDialogFragment
   */
  public static ProgressDialogFragment createCancelingNoCancel(Context ctx) {
    // A canceling-in-progress dialog that cannot itself be dismissed by back or outside touch, so
    // a second cancel cannot be triggered while it shows.
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(Preconditions.checkNotNull(ctx));
    builder.setMessage(R.string.dlg_msg_canceling_job);
    builder.setCancelable(false);
    builder.setCanceledOnTouchOutside(false);
    builder.setNegativeButton(-1);

    return builder.createDialog();
  }

  /**
   * create add Image Dialog
   *
   * @param ctx Context
   * @return ProgressDialogFragment
   */
  public static ProgressDialogFragment createAddImageNoCancel(Context ctx) {
    // Same non-dismissable setup as createCancelingNoCancel, with the processing message.
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(Preconditions.checkNotNull(ctx));
    builder.setMessage(R.string.global_now_processing);
    builder.setCancelable(false);
    builder.setCanceledOnTouchOutside(false);
    builder.setNegativeButton(-1);

    return builder.createDialog();
  }

  /**
   * create Connect error
   *
   * @param ctx Context
   * @return AlertDialogFragment
   * @Brief the connect Failed Dialog
   */
  public static AlertDialogFragment createConnectFailedDialog(Context ctx, String error) {
    // The caller's error string becomes the message under the device-not-found title, with a close
    // button.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.err_str_device_not_found)
        .setMessage(error)
        .setNegativeButton(R.string.global_close_button)
        .createDialog();
  }

  /**
   * create Network error
   *
   * @param ctx Context
   * @return AlertDialogFragment
   * @Brief Network error
   */
  public static AlertDialogFragment createNoNetworkErrorDialog(Context ctx) {
    // Unlike most of its neighbours, ctx is used without going through Preconditions.checkNotNull.
    return new AlertDialogFragment.Builder(ctx)
        .setTitle(R.string.err_str_network_connectivity_poor)
        .setMessage(R.string.err_str_netword_err_detail)
        .setNegativeButton(R.string.global_close_button)
        .createDialog();
  }

  /**
   * create about dialog
   *
   * @param ctx Context
   * @return CopyAboutDialogFragment
   */
  public static CopyAboutDialogFragment createCopyAboutDialotFragment(Context ctx) {
    // Uses the fragment's own chained setters with resolved strings and a drawable resource, like
    // the guidance dialogs.
    return new CopyAboutDialogFragment()
        .setTextHeader(ctx.getString(R.string.copy_license_title))
        .setTextContext(ctx.getString(R.string.copy_ui_title_licenseinfo))
        .setContentImageContext(R.drawable.license);
  }

  public static AlertDialogFragment createEmailOomErrorDialogFragment(Context ctx) {
    // Fixed out-of-memory texts with a positive OK; the caller handles the failure itself.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.email_print_image_error_title)
        .setMessage(R.string.email_print_image_error_detail_out_of_memory)
        .setPositiveButton(android.R.string.ok)
        .createDialog();
  }

  public static AlertDialogFragment createCloseCheckDialogFragment(Context ctx) {
    // Same title and message as createPrintFilesNotPrintedDialog; only the positive label differs,
    // OK instead of yes.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.print_file_not_print_notice)
        .setMessage(R.string.err_str_detail_print_file_not_printed)
        .setPositiveButton(android.R.string.ok)
        .setNegativeButton(android.R.string.cancel)
        .createDialog();
  }

  public static AlertDialogFragment createHistoryErrorAlertDialog(Context ctx, final String title, final String message) {
    // Configured exactly like createDiskFullAlertDialog: caller text with a single cancel button.
    // Only the method names differ.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton(android.R.string.cancel)
        .createDialog();
  }

  public static AlertDialogFragment createDiskFullAlertDialog(Context ctx, final String title, final String message) {
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton(android.R.string.cancel)
        .createDialog();
  }

  public static GuidanceCommonDialogFragment createFirmwareUpdateDialog(Context ctx, final GuidanceCommonDialogFragment.OnClickListener listener) {
    // setPositiveButtonRight(true) asks the guidance fragment to place the positive button on the
    // right. Clicks go to the supplied listener.
    return new GuidanceCommonDialogFragment()
        .setAttentionImage(R.drawable.messge_question)
        .setTextHeader(ctx.getString(R.string.ios_promote_fup_title))
        .setTextContext(ctx.getString(R.string.ios_promote_fup_subteiler))
        .setPositiveButtonRight(true)
        .setPositiveButton(ctx.getString(2131624530))
        .setNegativeButton(ctx.getString(R.string.cancel))
        .setOnButtonClckListener(listener);
  }

  public static AlertDialogFragment createEditDiscardDialog(Context ctx, boolean isScan) {
    String title;
    String msg;
    // isScan picks the scan not-saved pair; otherwise it uses the print not-printed pair. The
    // strings are resolved before ctx reaches Preconditions.checkNotNull.
    if (isScan) {
      title = ctx.getString(R.string.scan_file_not_save_notice);
      msg = ctx.getString(R.string.err_str_scan_file_not_saved);
    } else {
      title = ctx.getString(R.string.print_file_not_print_notice);
      msg = ctx.getString(R.string.err_str_detail_print_file_not_printed);
    }
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(android.R.string.yes)
        .setNegativeButton(android.R.string.cancel)
        .createDialog();
  }

  public static AlertDialogFragment createNotGoogleServiceDialogCancel(Context ctx) {
    // Matches createNotGoogleServiceDialog apart from the checkNotNull call on ctx; neither calls
    // setCancelable.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.err_str_google_play_service_update)
        .setMessage(R.string.err_str_google_play_service_detail)
        .setNegativeButton(R.string.global_close_button)
        .createDialog();
  }

  /**
   * create previous Files not Printed Dialog
   *
   * @param ctx Context
   * @return AlertDialogFragment
   */
  public static AlertDialogFragment createPreviousFileNotPrintedConfirmDialog(Context ctx) {
    // Uses resources separate from the print-files notice, with yes and cancel buttons.
    return new AlertDialogFragment.Builder(ctx)
        .setTitle(R.string.file_not_print_notice)
        .setMessage(R.string.detail_file_not_printed)
        .setPositiveButton(android.R.string.yes)
        .setNegativeButton(android.R.string.cancel)
        .createDialog();
  }

  public static AlertDialogFragment createNoSupportDeviceFoundDialog(Context ctx, String message) {
    // Same hint-appending rule as createValidateDeviceFailedDialog but with no showNetworkError
    // flag. The hint and neutral button depend only on NetworkSwitch support.
    final String msg = NetworkSwitch.isNetworkSwitchSupported() ? message + (ctx != null ? "\n" + ctx.getString(R.string.network_switch_hint) : "") : message;
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(ctx)
        .setTitle(R.string.device_not_found_title)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok);
    if (NetworkSwitch.isNetworkSwitchSupported()) {
      builder.setNeutralButton(R.string.network_switch_title);
    }
    return builder.createDialog();
  }

  public static ProgressDialogFragment createSharingDialogNoCancel(Context ctx) {
    // Sharing progress with setNegativeButton(-1). Cancelable stays at the builder's default.
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(ctx);
    builder.setMessage(R.string.global_sharing);
    builder.setNegativeButton(-1);
    return builder.createDialog();
  }

  public static AlertDialogFragment createImageIsWrongDialog(Context ctx) {
    // Shows the unknown-error pair with a neutral OK, unlike createInternalErrorDialog, which uses
    // a close button.
    return new AlertDialogFragment.Builder(ctx)
        .setTitle(R.string.err_str_unknown_error)
        .setMessage(R.string.err_str_detail_unknown_error)
        .setNeutralButton(android.R.string.ok)
        .createDialog();
  }

  public static AlertDialogFragment createNotGoogleServiceDialog(Context ctx) {
    return new AlertDialogFragment.Builder(ctx)
        .setTitle(R.string.err_str_google_play_service_update)
        .setMessage(R.string.err_str_google_play_service_detail)
        .setNegativeButton(R.string.global_close_button)
        .createDialog();
  }

  public static AlertDialogFragment createScanAutoScanDuplexRequest(Context ctx) {
    // A single close button; nothing from the scan request is passed in.
    return new AlertDialogFragment.Builder(ctx)
        .setTitle(2131624318)
        .setMessage(2131624317)
        .setNegativeButton(R.string.global_close_button)
        .createDialog();
  }

  public static AlertDialogFragment createAdfBusinessCardError(Context ctx) {
    // The close label sits on the positive button here, where most dialogs put it on the negative
    // side.
    return new AlertDialogFragment.Builder(ctx)
        .setMessage(R.string.scan_businesscard_fallback_to_adf)
        .setPositiveButton(R.string.global_close_button)
        .createDialog();
  }

  public static AlertDialogFragment createChangePrinterFromShare(Context ctx) {
    // The negative label is resolved to a string with ctx.getString before being passed to the
    // builder.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setMessage(R.string.device_change_dialog_promotion)
        .setNegativeButton(ctx.getString(2131624046))
        .createDialog();
  }

  public static ProgressDialogFragment createConnectingToWiFiDirect(Context ctx) {
    // Cancelable with a cancel button, but outside touches are ignored so an accidental tap does
    // not end the Wi-Fi Direct progress.
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(ctx);
    builder.setMessage(R.string.nfc_wi_fi_direct_progress);
    builder.setCanceledOnTouchOutside(false);
    builder.setNegativeButton(android.R.string.cancel);
    return builder.createDialog();
  }

  public static AlertDialogFragment createWebExtendedErrorDialog(Context ctx) {
    final AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx));
    builder.setTitle(R.string.err_str_web_connection_error_title);
    builder.setMessage(R.string.err_str_web_connection_error_detail);
    // The single negative button takes the same label id as the negative button of
    // createRetryScanDialog.
    builder.setNegativeButton(2131624112);
    return builder.createDialog();
  }

  public static AlertDialogFragment createUnsupportFormatError(Context ctx) {
    // Same texts as createCloudConvertNoImageError but with a close button instead of OK.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.img_reprint_not_support)
        .setMessage(R.string.img_reprint_not_support_detail)
        .setNegativeButton(R.string.global_close_button)
        .createDialog();
  }

  public static AlertDialogFragment createInternalErrorDialog(Context ctx) {
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.err_str_unknown_error)
        .setMessage(R.string.err_str_detail_unknown_error)
        .setNegativeButton(R.string.global_close_button)
        .createDialog();
  }

  public static AlertDialogFragment createInternalErrorDialogNoCancel(Context ctx) {
    // Configured the same as createInternalErrorDialog apart from skipping
    // Preconditions.checkNotNull. It makes no setCancelable call.
    return new AlertDialogFragment.Builder(ctx)
        .setTitle(R.string.err_str_unknown_error)
        .setMessage(R.string.err_str_detail_unknown_error)
        .setNegativeButton(R.string.global_close_button)
        .createDialog();
  }

  public static AlertDialogFragment createFileNoStorage(Context ctx) {
    // Same title and message as the ErrorESNoSdCard case of createPrintErrorDialog.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.err_str_file_no_storage)
        .setMessage(R.string.err_str_file_no_storage_detail)
        .setNegativeButton(R.string.global_close_button)
        .createDialog();
  }

  public static AlertDialogFragment createGmailServiceErrorDialogCancel(Context ctx) {
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.web_connect_error_dialog_title)
        .setMessage(R.string.web_connect_error_dialog_message)
        .setNegativeButton(R.string.global_close_button)
        .createDialog();
  }

  public static AlertDialogFragment createNfcUnsupportedErrorDialog(Context ctx) {
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.titile_failed_to_operate_nfc)
        .setMessage(R.string.description_failed_to_operate_nfc)
        .setNegativeButton(R.string.global_close_button)
        .createDialog();
  }

  public static AlertDialogFragment createDeviceFuncLockedDialog(Context ctx, String message, String title) {
    // Takes message before title, the reverse of the other caller-text factories, so arguments
    // must be passed in that order.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(title)
        .setMessage(message)
        .setNegativeButton(R.string.global_ok_button)
        .createDialog();
  }

  public static AlertDialogFragment createSharePrintPreviewLockedDialog(Context ctx, String message) {
    // No title; only the caller's message and a close button.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setMessage(message)
        .setNegativeButton(R.string.global_close_button)
        .createDialog();
  }

  public static AlertDialogFragment createADSSelectedShareErrorDialog(Context ctx) {
    // Fixed texts with the global OK label on the negative button.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.err_str_edit_did_not_download)
        .setMessage(R.string.err_str_edit_selected_share_error)
        .setNegativeButton(R.string.global_ok_button)
        .createDialog();
  }

  /**
   * create Capture Picture Progress Dialog
   *
   * @param ctx Context
   * @return ProgressDialogFragment
   */
  public static ProgressDialogFragment createWebCupturePictureDialogNoCancel(Context ctx) {
    // Sharing message with back and outside touches both disabled, stricter than
    // createSharingDialogNoCancel.
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(ctx);
    builder.setMessage(R.string.global_sharing);
    builder.setNegativeButton(-1);
    builder.setCancelable(false);
    builder.setCanceledOnTouchOutside(false);
    return builder.createDialog();
  }

  /**
   * create webpdf Progress Dialog
   *
   * @param ctx  Context
   * @param name name inserted into the message
   * @return ProgressDialogFragment
   */
  public static ProgressDialogFragment createWebPdfDownloadDialog(Context ctx, String name) {
    // name fills the message's placeholder through String.format. The dialog has a generic cancel
    // button and default cancel settings.
    final String messageText = String.format(ctx.getResources().getString(R.string.dlg_msg_pdf_download_pre_description), name);
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(ctx);
    builder.setMessage(messageText);
    builder.setNegativeButton(R.string.generic_cancel_button);
    return builder.createDialog();
  }

  public static ProgressDialogFragment createEmailMessagesProgressDialog(Context ctx) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(ctx);
    // The back key is disabled but outside touches are left at the default, unlike
    // createWebCupturePictureDialogNoCancel.
    builder.setMessage(R.string.global_sharing);
    builder.setNegativeButton(-1);
    builder.setCancelable(false);
    return builder.createDialog();
  }

  /**
   * create Email selection Progress Dialog
   *
   * @param ctx Context
   * @return ProgressDialogFragment
   */
  public static ProgressDialogFragment createEmailSelectionDialog(Context ctx) {
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(ctx);
    // Same message as the other sharing dialogs, but with a real cancel button while the back key
    // stays disabled.
    builder.setMessage(R.string.global_sharing);
    builder.setNegativeButton(R.string.generic_cancel_button);
    builder.setCancelable(false);
    return builder.createDialog();
  }

  public static AlertDialogFragment createEditSrcFileNotFoundErrorDialog(Context ctx) {
    // Sets only a title, no message, so the dialog body is empty apart from the OK button.
    return new AlertDialogFragment.Builder(Preconditions.checkNotNull(ctx))
        .setTitle(R.string.err_title_reading_failure_local_file)
        .setNegativeButton(R.string.global_ok_button)
        .createDialog();
  }

  public static AlertDialogFragment createInputOrOutputInvalidConfirmDialog(Context ctx) {
    // Yes and no buttons let the caller choose to continue despite the possibly abnormal input or
    // output.
    return new AlertDialogFragment.Builder(ctx)
        .setTitle(R.string.market_msgtitle_maybeabnormal)
        .setMessage(R.string.market_msgbody_maybeabnormal)
        .setPositiveButton(android.R.string.yes)
        .setNegativeButton(android.R.string.no)
        .createDialog();
  }

  /**
   * create scan file progressbar with cancel button that can finish scan job
   *
   * @param ctx Context
   * @return ProgressDialogFragment
   */
  public static ProgressDialogFragment createScanProcessingDialogWithCancel(final Context ctx) {
    // The cancel button uses the scan-progress label so the caller can end the scan job from it.
    // Outside touches are ignored.
    final ProgressDialogFragment.Builder builder = new ProgressDialogFragment.Builder(ctx);
    builder.setTitle(R.string.scan_progress_title);
    builder.setMessage(R.string.global_now_processing);
    builder.setNegativeButton(R.string.scan_progress_button);
    builder.setCanceledOnTouchOutside(false);
    return builder.createDialog();
  }


  /**
   * Builds prefix, then the access-point sentence only when an SSID is known, then the Wi-Fi tail.
   * With SSID "Office" the middle part is the formatted ap-connected text naming Office. With an
   * empty SSID the middle part is "" and only prefix and tail remain.
   */
  private static String createConnectionErrorMessage(final Context ctx) {
    final String ssid = InetUtil.getSSIDOfAP(ctx);
    final String apStatus = !ssid.isEmpty() ? String.format(ctx.getString(R.string.err_str_dialog_default_detail_ap_connected), ssid) : "";
    return ctx.getString(R.string.err_str_dialog_default_detail_ap_not_connect_prefix)
        + apStatus
        + ctx.getString(R.string.err_str_dialog_default_detail_wifi);
  }

  public static AlertDialogFragment createEditedImageDeleteDialog(Context context) {
    // Delete and cancel labels make the destructive choice explicit to the user.
    return new AlertDialogFragment.Builder(context)
        .setTitle(context.getString(R.string.dialog_title_delete_edited_image))
        .setMessage(context.getString(R.string.dialog_msg_delete_edited_image))
        .setPositiveButton(R.string.global_delete_button)
        .setNegativeButton(R.string.global_cancel_button)
        .createDialog();
  }

  public static AlertDialogFragment createConfirmChangeDeviceDialog(Context context, String deviceName) {
    // The title is a fixed literal rather than a resource, so it does not follow the device
    // language. The device name is shown as the message.
    return new AlertDialogFragment.Builder(context)
        .setTitle("かざして無線LAN接続")
        .setMessage(deviceName)
        .setPositiveButton(R.string.global_close_button)
        .setNegativeButton(R.string.global_cancel_button)
        .createDialog();
  }

  public static AlertDialogFragment createEasySetupErrorDialog(Context context, String title, String message) {
    // Caller text with the close label on the positive button.
    return new AlertDialogFragment.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(R.string.global_close_button)
        .createDialog();
  }

  public static AlertDialogFragment createCDPluginFirmwareUpdateDialog(Context context) {
    // The full firmware-update dialog has both update and cancel buttons.
    return new AlertDialogFragment.Builder(context)
        .setTitle(context.getString(R.string.cd_fw_dlg_fup_title))
        .setMessage(context.getString(R.string.cd_fw_dlg_fup_contents))
        .setPositiveButton(context.getString(R.string.cd_fw_dlg_fup_btn_ok))
        .setNegativeButton(context.getString(R.string.cd_fw_dlg_fup_btn_cancle))
        .createDialog();
  }

  public static AlertDialogFragment createCDPluginWDFirmwareUpdateDialog(Context context) {
    // Same title and contents as createCDPluginFirmwareUpdateDialog, but with only a close button,
    // so no update can be started from it.
    return new AlertDialogFragment.Builder(context)
        .setTitle(context.getString(R.string.cd_fw_dlg_fup_title))
        .setMessage(context.getString(R.string.cd_fw_dlg_fup_contents))
        .setNegativeButton(context.getString(R.string.global_close_button))
        .createDialog();
  }

  public static CDLabelPrintGuidanceDialogFragment createCDLabelPrintGuidanceDialog() {
    // The fragment is created with no arguments; all its content is set inside the fragment class.
    return new CDLabelPrintGuidanceDialogFragment();
  }

  public static TeaserPageDialogFragment createTeaserPageDialog(final Context context,
                                                                final String url,
                                                                final TeaserPageDialogFragment.Style style,
                                                                final TeaserPageDialogFragment.OnClickListener onClickListener,
                                                                final TeaserPageDialogFragment.OnDismissListener onDismissListener) {
    // Passes the caller's url, style and listeners straight to the teaser builder, which ends with
    // build() rather than createDialog().
    return new TeaserPageDialogFragment.Builder(context)
        .setUrl(url)
        .setStyle(style)
        .setOnClickListener(onClickListener)
        .setOnDismissListener(onDismissListener)
        .build();
  }

  public static AlertDialogFragment createNoLocationPermissionDialog(final Context context) {
    // Message and close button only; cancelable is left at the default, unlike the storage variant
    // below.
    return new AlertDialogFragment.Builder(context)
        .setMessage(R.string.global_location_permission_fail_if_not_android_z)
        .setNegativeButton(context.getString(R.string.global_close_button))
        .createDialog();
  }

  public static AlertDialogFragment createNoStoragePermissionDialog(final Context context) {
    // setCancelable(false) means only the close button ends this dialog.
    return new AlertDialogFragment.Builder(context)
        .setMessage(R.string.global_storage_permission_fail_if_not_android_z)
        .setNegativeButton(context.getString(R.string.global_close_button))
        .setCancelable(false)
        .createDialog();
  }

  public static AlertDialogFragment createNetWorkSwitchChangeFailedDialog(final Context context) {
    // Not cancelable and closed only through its positive close button.
    return new AlertDialogFragment.Builder(context)
        .setMessage(R.string.network_switch_change_failed_msg)
        .setPositiveButton(R.string.global_close_button)
        .setCancelable(false)
        .createDialog();
  }

  public static AlertDialogFragment createScanBatteryLowerErrorDialog(final Context context) {
    // Not cancelable; the title reuses a resource shared with other temporary notices.
    return new AlertDialogFragment.Builder(context)
        .setTitle(R.string.global_price_plan_temporary_title)
        .setMessage(R.string.scan_battery_lower_error_msg)
        .setNegativeButton(context.getString(R.string.global_close_button))
        .setCancelable(false)
        .createDialog();
  }

  /**
   * @param onClickListener click listener
   * @param showDescription if true, a description message is shown
   * @return DontAskAgainDialogFragment
   */
  public static DontAskAgainDialogFragment createLocationPermissionPromptBoxDialog(final DontAskAgainDialogFragment.OnClickListener onClickListener, final boolean showDescription) {
    // The description line is added only when showDescription is true, otherwise the dialog shows
    // just the message. It cannot be cancelled, so the user must press settings or cancel.
    final DontAskAgainDialogFragment.Builder builder = new DontAskAgainDialogFragment.Builder()
        .setMessage(R.string.permission_dialog_message_location_function)
        .setPositiveButton(R.string.permission_dialog_setting_button)
        .setNegativeButton(R.string.global_cancel_button)
        .setOnClickListener(onClickListener)
        .setCancelable(false);
    if (showDescription) {
      builder.setDescription(R.string.services_search_ios_description);
    }
    return builder.createDialog();
  }

  public static DontAskAgainDialogFragment createLocationFunctionPromptNoCheckBoxDialog(final DontAskAgainDialogFragment.OnClickListener onClickListener, final boolean showDescription) {
    // Same structure as createLocationPermissionPromptBoxDialog but with the location-function-ok
    // message and the plural settings button label.
    final DontAskAgainDialogFragment.Builder builder = new DontAskAgainDialogFragment.Builder()
        .setMessage(R.string.permission_dialog_message_location_function_ok)
        .setPositiveButton(R.string.permission_dialog_settings_button)
        .setNegativeButton(R.string.global_cancel_button)
        .setOnClickListener(onClickListener)
        .setCancelable(false);
    if (showDescription) {
      builder.setDescription(R.string.services_search_ios_description);
    }
    return builder.createDialog();
  }

  public static AlertDialogFragment createUsbHostUnsupporteErrorDialog(final Context context) {
    // Not cancelable; the single close button on the positive side is the only way out.
    return new AlertDialogFragment.Builder(context)
        .setMessage(R.string.err_str_usb_driver_unsupported)
        .setPositiveButton(R.string.global_close_button)
        .setCancelable(false)
        .createDialog();
  }

}
