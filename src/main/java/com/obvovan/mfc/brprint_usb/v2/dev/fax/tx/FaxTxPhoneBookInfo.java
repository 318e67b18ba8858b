/*
 * Turns raw phone book numbers into fax destination entries, each number carrying a flag that says
 * whether it may be passed to the device. Either constructor builds the number list through
 * PhoneNumInfo.getPhoneNumInfoList, which checks the allowed characters, requires a digit, applies
 * the "last_content" rule and, in InDevice mode, the dial prefix setting. The single-number
 * constructor also keeps the raw number, which getFixedSendNum later normalises for dialling with
 * an optional prefix.
 */
package com.obvovan.mfc.brprint_usb.v2.dev.fax.tx;

import com.obvovan.mfc.brprint_usb.v2.ui.fax.tx.FaxTxPhoneNumbersActivity;
import com.obvovan.mfc.mfcpcontrol.func.OidFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaxTxPhoneBookInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private FaxTxPhoneType type;

    public enum FaxTxPhoneType {
        InPhone,
        InMFC,
        HandInput
    }

    final String name;
    public String getName() {return name;}
    final String phoneticName;
    public String getPhoneticName() {return phoneticName;}
    /**
     * Built once by getPhoneNumInfoList; null input numbers are skipped, so it can be shorter than
     * the list given to the constructor.
     */
    final ArrayList<PhoneNumInfo> numsList;
    public ArrayList<PhoneNumInfo> getNumsList() {return numsList;}

    public static class PhoneNumInfo implements Serializable{
        private static final long serialVersionUID = 2L;

        boolean isSelected = false;

        /**
         * Starts true; getPhoneNumInfoList may clear it, and a cleared flag is never set back to
         * true for that number.
         */
        private boolean ableToSendToDevice = true;

        String num;

        public String getNum() {return num;}

        public PhoneNumInfo(String num) {
            this.num = num;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        public boolean isAbleToSendToDevice() {
            return ableToSendToDevice;
        }

        public void setAbleToSendToDevice(boolean ableToSendToDevice) {
            this.ableToSendToDevice = ableToSendToDevice;
        }

        /**
         * 電話帳の番号リストから、機器へ送信可能かどうかを付けたPhoneNumInfoのリストを作る
         */
        static ArrayList<PhoneNumInfo> getPhoneNumInfoList(
                FaxTxPhoneNumbersActivity.PhoneBookDispMode dispMode,
                OidFactory.BrDialPrefix brDialPrefix,
                ArrayList<String> phoneBooksNumList,
                String phoneBooksName,
                String databaseContainController) {
            // Each later check can only clear the flag, so a number stays sendable only if it
            // passes all of them.
            ArrayList<PhoneNumInfo> numberList = new ArrayList<>();
            for (String numText : phoneBooksNumList) {
                if (numText != null) {
                    // Every occurrence of databaseContainController becomes a comma, which
                    // judgeFaxNumIsSendable accepts as a pause character.
                    String Num = "" + numText.replace(databaseContainController,",");

                    PhoneNumInfo numInfo = new PhoneNumInfo(Num);
                    numInfo.setAbleToSendToDevice(true);

                    // For example "03(1234)5678" passes, while "03-1234-567a" fails because of the
                    // letter.
                    if (!judgeFaxNumIsSendable(Num)) {
                        numInfo.setAbleToSendToDevice(false);
                    }
                    // Catches numbers made only of allowed symbols, such as "#*" or "--", which
                    // pass the character check but have no digit to dial.
                    if (!Pattern.compile("[0-9]").matcher(Num).find()) {
                        numInfo.setAbleToSendToDevice(false);
                    }
                    // phoneBooksName is the entry name and must not be null, since equals is
                    // called on it.
                    if (phoneBooksName.equals("last_content")) {
                        // 最終データの「-1」は送信対象外
                        if (Num.equals("-1")) {
                            numInfo.setAbleToSendToDevice(false);
                        }
                    }

                    // dispMode and brDialPrefix must not be null because equals is called on them;
                    // in any mode other than InDevice these branches change nothing.
                    if (brDialPrefix.equals(OidFactory.BrDialPrefix.Always)) {
                        if (dispMode.equals(FaxTxPhoneNumbersActivity.PhoneBookDispMode.InDevice)) {
                            // 機器連携時は「!」プレフィックス付きの番号を除外する
                            if (Num.startsWith("!")) {
                                numInfo.setAbleToSendToDevice(false);
                            }
                        }
                    } else if (brDialPrefix.equals(OidFactory.BrDialPrefix.On)) {
                        if (dispMode.equals(FaxTxPhoneNumbersActivity.PhoneBookDispMode.InDevice)) {
                            if (Num.startsWith("!")) {
                                // BRのプレフィックスが入っているので、削除して連携する
                                Num = "" + Num.replace("!", "");
                                // The flag set above is carried over to the fresh PhoneNumInfo
                                // for this number.
                                boolean ableToSend = numInfo.isAbleToSendToDevice();
                                // replace removed every "!", not only the leading one, so "!0!12"
                                // becomes "012"; the new object keeps the flag from the earlier
                                // checks.
                                numInfo = new PhoneNumInfo(Num);
                                numInfo.setAbleToSendToDevice(ableToSend);
                            } else {
                                // BRプレフィックスがない番号は連携しない
                                numInfo.setAbleToSendToDevice(false);
                            }
                        }
                    } else if (brDialPrefix.equals(OidFactory.BrDialPrefix.Off)) {
                        if (dispMode.equals(FaxTxPhoneNumbersActivity.PhoneBookDispMode.InDevice)) {
                            // 機器連携時は「!」プレフィックス付きの番号を除外する
                            if (Num.startsWith("!")) {
                                numInfo.setAbleToSendToDevice(false);
                            }
                        }
                    } else {
                        // Reached for any BrDialPrefix value other than Always, On or Off.
                        if (dispMode.equals(FaxTxPhoneNumbersActivity.PhoneBookDispMode.InDevice)) {
                            // プレフィックス設定が不明な場合は機器連携しない
                            numInfo.setAbleToSendToDevice(false);
                        }
                    }

                    // Unsendable numbers are kept with the flag false rather than dropped.
                    numberList.add(numInfo);

                }
            }
            return numberList;
        }
    }



    /**
     * The entry name is also passed as phoneBooksName, so the "-1" exclusion applies only to an
     * entry named "last_content"; each instance gets a new random UUID.
     */
    public FaxTxPhoneBookInfo(FaxTxPhoneNumbersActivity.PhoneBookDispMode dispMode, OidFactory.BrDialPrefix brDialPrefix, String name, ArrayList<String> numsList, String phoneticName, String databaseContainController) {
        this.name = name;
        this.phoneticName = phoneticName;
        this.numsList = PhoneNumInfo.getPhoneNumInfoList(dispMode, brDialPrefix, numsList, name, databaseContainController);
        this.uuid = UUID.randomUUID();
    }

    private UUID uuid;

    private String sendNum = "";

    /**
     * Uses SendMainActivity mode, so the InDevice-only prefix rules never apply here; the raw
     * number is also kept in sendNum for getFixedSendNum.
     */
    public FaxTxPhoneBookInfo(OidFactory.BrDialPrefix brDialPrefix, String name, String sendNum, String phoneticName, String databaseContainController) {
        this.name = name;
        this.phoneticName = phoneticName;
        ArrayList<String> list = new ArrayList<>();
        list.add(sendNum);
        this.numsList = PhoneNumInfo.getPhoneNumInfoList(FaxTxPhoneNumbersActivity.PhoneBookDispMode.SendMainActivity, brDialPrefix, list, name, databaseContainController);
        this.sendNum = sendNum;
        this.uuid = UUID.randomUUID();
    }

    public String getSendNum() {
        return sendNum;
    }

    public void setType(FaxTxPhoneType type) {
        this.type = type;
    }

    /**
     * Keeps only digits, #, *, ! and commas, then turns commas into hyphens: "03 (1234),5678"
     * becomes "031234-5678", and with prefix "0" the result is "0-031234-5678".
     */
    public String getFixedSendNum(String prefixSendNum) {
        String replaced = sendNum.replaceAll("[^0-9#\\*!,]", "");
        replaced = replaced.replace(",", "-");
        String sendNum = "" + replaced;
        if (prefixSendNum != null && !prefixSendNum.equals("")) {
            sendNum = prefixSendNum + "-" + replaced;
        }
        return sendNum;
    }

    /**
     * Returns false if the number contains any character other than digits, ! , # / * ( ) . - or
     * whitespace; an empty string has no such character and returns true.
     */
    public static boolean judgeFaxNumIsSendable(String num) {
        String invalidCharSetRegex = ".*[^0-9!,#\\/\\*\\(\\)\\.\\-\\s]";
        Pattern invalidCharSetPatt = Pattern.compile(invalidCharSetRegex);
        Matcher mather = invalidCharSetPatt.matcher(num);
        return !mather.find();
    }
}
