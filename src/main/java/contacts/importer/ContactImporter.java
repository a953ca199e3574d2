/*
 * Imports contacts into the Android contacts provider from four sources: Excel sheets (POI, with a
 * jxl fallback for xls), CSV files, and lists of cloud contact beans, and hands vCard files to
 * another app. Each import reads its source, sets total, shows an ExportTask progress dialog, and
 * starts a worker thread. That thread calls insertContact once per row and posts MSG_ROW_PROGRESS,
 * then MSG_DONE or MSG_ERROR, to progressHandler. All state lives on the shared static instance,
 * so withActivity must be called before any import method. The handlers bind to the looper of the
 * thread that first loads the class.
 */
package contacts.importer;

import app.dialog.ExportTask;
import app.dialog.LoadingDialog;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;

import androidx.core.content.FileProvider;

import app.contact.DelimitedStrings;

import com.csvreader.CsvReader;
import com.ralretor.backup.model.bean.to.ContactBkData;
import com.ralretor.backup.model.bean.vo.cloud.CloudContact;

import core.ImportCallback;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import toast.ToastUtil;
import jxl.WorkbookSettings;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Used as a singleton through instance. Its fields hold the state of the import in progress, so
 * two imports started at the same time share and overwrite the same total, dialog, workbook and
 * sheet.
 */
public class ContactImporter {
    /**
     * Created during class initialisation. The three Handler fields below are therefore built on
     * the thread that first loads this class, and their handleMessage code runs on that thread's
     * looper.
     */
    public static ContactImporter instance = new ContactImporter();
    /**
     * Needed by every path: toasts, the progress dialog, FileProvider and the content resolver all
     * use it. It is null until withActivity is called.
     */
    public Activity activity;
    /**
     * Optional. It is only invoked when progressHandler receives MSG_DONE, so an import that ends
     * in MSG_ERROR never calls it.
     */
    public ImportCallback callback;
    /**
     * Count of data rows or records in the current import, excluding a spreadsheet's header row.
     * Every entry point sets it before showProgressDialog, which passes it to the dialog.
     */
    public int total;
    /**
     * Replaced with a new ExportTask on each showProgressDialog call. The progress and done
     * branches of progressHandler use it without a null check, so those messages must only be sent
     * after the dialog is shown.
     */
    public ExportTask dialog;
    /**
     * Assigned on the worker thread in importXls or importXlsx before sheetHandler is messaged.
     * importSheetRows then reads it on the handler thread.
     */
    public Workbook workbook;
    /**
     * First sheet of workbook. Like workbook, it is set before the sheetHandler message is sent,
     * so importSheetRows sees the parsed sheet.
     */
    public Sheet sheet;
    
    
    /**
     * Message codes understood by progressHandler. For MSG_ROW_PROGRESS, arg1 is the number of
     * rows processed so far, starting at 1, and obj is the row's name, which may be null.
     */
    public final int MSG_ROW_PROGRESS = 10001;
    public final int MSG_DONE = 10002;
    public final int MSG_ERROR = 10003;

    // POI could not read the file: fall back to reading it with jxl
	public Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Closes the loading dialog that importXls showed before parsing. Without this it
            // would stay on screen under the jxl path's own dialogs.
            LoadingDialog.getInstance().dismiss();
            // On this path the POI parse failed before any progress dialog was created, so dialog
            // may still be null.
            if(dialog != null) {
                dialog.finish();
            }
            Object obj = msg.obj;
            // Only importXls sends this message, with the file path as obj. A message without a
            // path ends here and nothing is imported.
            if(obj == null) {
                return;
            }
            String file = String.valueOf(obj);
            // Runs on this handler's thread. The jxl workbook is parsed here, and only the row
            // import moves to a new worker.
            readXlsFile(file);
        }
    };

    public Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler thread for messages posted by the worker threads, so dialog and
            // toast calls happen off the worker.
            int msgType = msg.what;
            if (msgType == MSG_ROW_PROGRESS) {
                String name = (String) msg.obj;
                // Rows read from a sheet can leave name null when the row has no cells.
                // updateProgress always receives a string.
                if(name == null) {
                    name = "";
                }
                // For example, after the third data row of a five-row import, arg1 is 3 and total
                // is 5.
                dialog.updateProgress(msg.arg1, name);
            } else if (msgType == MSG_DONE) {
            	// The callback runs before the success toast and before the dialog is finished.
            	if(callback != null) {
            		callback.onImported();
            	}
                ToastUtil.show(activity, "已导入至通讯录");
            	dialog.finish();
			} else if (msgType == MSG_ERROR) {
				// Reached when a worker loop throws, or when importXlsx fails to parse. In the
				// second case only the loading dialog exists, which is why both dialogs are closed
				// and dialog is null-checked.
				ToastUtil.show(activity, "格式有误，或数据不存在");
				LoadingDialog.getInstance().dismiss();
            	if(dialog != null) {
            		dialog.finish();
            	}
			}

            int progress = msg.arg1;
            int all = total;
        }
    };

    /**
     * Must run on a thread with a looper that can show UI, after total is set. Every caller sets
     * total just before calling this and starts the worker just after it.
     */
    private void showProgressDialog() {
        dialog = ExportTask.create(activity);
        // total is passed into the dialog together with the dismiss listener below.
        dialog.show(total, null, 1, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removes only the messages queued at the moment of dismissal. The worker thread
                // is not stopped, so it keeps inserting contacts and posting later messages.
                errorHandler.removeCallbacksAndMessages(null);
                progressHandler.removeCallbacksAndMessages(null);
                sheetHandler.removeCallbacksAndMessages(null);
            }
        });
        // Called after show, once the listener is attached.
        dialog.start();
    }

    /**
     * Messaged by importXls and importXlsx once POI has parsed the workbook. The message carries
     * no data; workbook and sheet are read from the fields.
     */
    public Handler sheetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.getInstance().dismiss();
            // The sheet checks and dialog setup in importSheetRows run on this handler's thread,
            // and the row loop moves to a new worker.
            importSheetRows();
        }
    };

    /**
     * Imports every row of the first POI sheet on a new thread. Row 0 is the header row that the
     * app's own Excel export writes.
     */
    private void importSheetRows() {
        // getLastRowNum is the zero-based index of the last row. A sheet with a header and three
        // data rows gives index 3, so rowCount is 4 and total becomes 3.
        final int rowCount = sheet.getLastRowNum() + 1;
        // A sheet with only a header row, or with no rows, imports nothing. Only the format-error
        // toast is shown, because the loading dialog was already dismissed by sheetHandler.
        if (rowCount < 2) {
            ToastUtil.show(activity, "格式有误，或数据不存在");
            return;
        }
        total = rowCount - 1;
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One evaluator is shared by all cells of the workbook. It lets getCellText read a
                // formula cell's computed result instead of the formula text.
                FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
                try {
                    // Starts at 1 to skip the header. A row index with no row in the sheet gives a
                    // null row. All its fields stay null, insertContact skips it for lacking a
                    // name, and its progress message is still sent.
                    for (int rowIndex = 1; rowIndex < rowCount; rowIndex++) {
                        Row row = sheet.getRow(rowIndex);
                        String name = null;
                        String mobile = null;
                        String home = null;
                        String email = null;
                        String address = null;
                        String company = null;
                        String department = null;
                        // The last column index plus one, not the number of cells actually present,
                        // decides how many leading columns are read. For example, a row with cells
                        // only in columns 0 and 3 reads columns 0 to 3, and the missing cells give
                        // "". A blank row reads nothing. Column order is name, mobile, home, e-mail,
                        // address, company, department, and columns after the seventh are ignored.
                        int cellCount = row == null ? 0 : row.getLastCellNum();

                        // A row with no cells reports a last cell number of -1 and matches no
                        // branch. Each later branch reads one more leading column than the one
                        // before.
                        if (cellCount == 1) {
                            name = getCellText(row, 0, evaluator);
                            if(name == null) {
                                name = null;
                            }
                        } else if (cellCount == 2) {
                            name = getCellText(row, 0, evaluator);
                            if(name == null) {
                                name = null;
                            }
                            mobile = getCellText(row, 1, evaluator);
                            if(mobile == null) {
                                mobile = null;
                            }
                        } else if (cellCount == 3) {
                            name = getCellText(row, 0, evaluator);
                            if(name == null) {
                                name = null;
                            }
                            mobile = getCellText(row, 1, evaluator);
                            if(mobile == null) {
                                mobile = null;
                            }
                            home = getCellText(row, 2, evaluator);
                            if(home == null) {
                                home = null;
                            }
                        } else if (cellCount == 4) {
                            name = getCellText(row, 0, evaluator);
                            if(name == null) {
                                name = null;
                            }
                            mobile = getCellText(row, 1, evaluator);
                            if(mobile == null) {
                                mobile = null;
                            }
                            home = getCellText(row, 2, evaluator);
                            if(home == null) {
                                home = null;
                            }
                            email = getCellText(row, 3, evaluator);
                            if(email == null) {
                                email = null;
                            }
                        } else if (cellCount == 5) {
                            name = getCellText(row, 0, evaluator);
                            if(name == null) {
                                name = null;
                            }
                            mobile = getCellText(row, 1, evaluator);
                            if(mobile == null) {
                                mobile = null;
                            }
                            home = getCellText(row, 2, evaluator);
                            if(home == null) {
                                home = null;
                            }
                            email = getCellText(row, 3, evaluator);
                            if(email == null) {
                                email = null;
                            }
                            address = getCellText(row, 4, evaluator);
                            if(address == null) {
                                address = null;
                            }
                        } else if (cellCount == 6) {
                            name = getCellText(row, 0, evaluator);
                            if(name == null) {
                                name = null;
                            }
                            mobile = getCellText(row, 1, evaluator);
                            if(mobile == null) {
                                mobile = null;
                            }
                            home = getCellText(row, 2, evaluator);
                            if(home == null) {
                                home = null;
                            }
                            email = getCellText(row, 3, evaluator);
                            if(email == null) {
                                email = null;
                            }
                            address = getCellText(row, 4, evaluator);
                            if(address == null) {
                                address = null;
                            }
                            company = getCellText(row, 5, evaluator);
                            if(company == null) {
                                company = null;
                            }
                        } else if (cellCount >= 7) {
                            name = getCellText(row, 0, evaluator);
                            if(name == null) {
                                name = null;
                            }
                            mobile = getCellText(row, 1, evaluator);
                            if(mobile == null) {
                                mobile = null;
                            }
                            home = getCellText(row, 2, evaluator);
                            if(home == null) {
                                home = null;
                            }
                            email = getCellText(row, 3, evaluator);
                            if(email == null) {
                                email = null;
                            }
                            address = getCellText(row, 4, evaluator);
                            if(address == null) {
                                address = null;
                            }
                            company = getCellText(row, 5, evaluator);
                            if(company == null) {
                                company = null;
                            }
                            department = getCellText(row, 6, evaluator);
                            if(department == null) {
                                department = null;
                            }
                        }
                        // Each row becomes its own provider batch. A row that fails throws out of
                        // the loop, and rows already written stay in the contacts store.
                        insertContact(name, mobile, home, email, address, company, department);

                        Message message = progressHandler.obtainMessage();
                        // Because row 0 is the header, rowIndex equals the number of data rows
                        // handled so far, so the last row reports total.
                        message.arg1 = rowIndex;
                        message.obj = name;
                        message.what = MSG_ROW_PROGRESS;
                        progressHandler.sendMessage(message);
                    }
                    // Sent only after every row has been processed without an exception.
                    Message message = progressHandler.obtainMessage();
                    message.what = MSG_DONE;
                    progressHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    Message message = progressHandler.obtainMessage();
                    message.what = MSG_ERROR;
                    progressHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Returns the cell's text, or "" when the cell is missing, blank or unreadable. It never
     * returns null. Formula cells are evaluated first, so the switch sees the result type rather
     * than the formula.
     */
    private String getCellText(Row row, int columnIndex, FormulaEvaluator evaluator) {
        String contact = "";
        try {
            // For a column index with no cell, getCell gives null. The evaluator then yields no
            // value, and the call on cellValue throws the NullPointerException caught below,
            // leaving "".
            Cell cell = row.getCell(columnIndex);
            CellValue cellValue = evaluator.evaluate(cell);
            switch (cellValue.getCellType()) {
                case BLANK:
                    break;
                case BOOLEAN:
                    // Gives "true" or "false".
                    contact = ""
                            + cellValue.getBooleanValue();
                    break;
                case ERROR:
                    // Gives the numeric error code as decimal text, not the error name shown in
                    // the sheet.
                    contact = ""
                            + cellValue.getErrorValue();
                    break;
                case NUMERIC:
                    double numericValue = cellValue
                            .getNumberValue();
                    // Date-formatted numbers are turned back into a date string (two-digit day,
                    // month and year separated by slashes) rather than the day count Excel stores.
                    if (DateUtil.isCellDateFormatted(cell)) {
                        double date = cellValue.getNumberValue();
                        SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yy");
                        contact = formater.format(DateUtil
                                .getJavaDate(date));
                    } else {
                        contact = "" + numericValue;
                        // Double.toString switches to exponent form from 10^7 upward, so an
                        // 11-digit phone number such as 13800138000 prints as "1.3800138E10". That
                        // form is rewritten with DecimalFormat("#") to "13800138000". Values whose
                        // text ends in E7 to E10 are rewritten, which covers 8- to 11-digit numbers.
                        // Other numbers keep the double form, such as "12.0".
                        if(contact.matches(".*[Ee](7|8|9|10)")) {
                            // Reads the cell's stored number rather than the evaluated one. For a
                            // plain numeric cell the two are equal.
                            contact = new DecimalFormat("#").format(cell.getNumericCellValue());
                        }
                    }
                    break;
                case STRING:
                    // Text cells are returned unchanged, including any surrounding spaces.
                    contact = "" + cellValue.getStringValue();
                    break;
                case FORMULA:
                    try {
                        // For a date-formatted cell this builds year-month-day from the deprecated
                        // Date getters. Adding 1900 and 1 turns their offsets back into the
                        // calendar year and month.
                        if (DateUtil.isCellDateFormatted(cell)) {
                            Date date = cell.getDateCellValue();
                            contact = (date.getYear() + 1900) + "-" + (date.getMonth() + 1) + "-" + date.getDate();
                        } else {
                            contact = String.valueOf(cell.getNumericCellValue());
                        }
                    } catch (IllegalStateException e) {
                        // getNumericCellValue throws IllegalStateException when the cell's result
                        // is not numeric. The text value is then used instead.
                        contact = String
                                .valueOf(cell.getRichStringCellValue());
                    }
                    break;
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contact;
    }

    /**
     * Stores the activity on the shared instance and returns it for chaining, as in
     * withActivity(a).setCallback(cb).importCsv(path). Because the instance is static, the
     * activity stays referenced after the import ends.
     */
    public static ContactImporter withActivity(Activity activity) {
        instance.activity = activity;
        return instance;
    }

    /**
     * Runs on the worker thread started by importCloud. Each list element is read through the
     * ContactBkData getters, so CloudContact must be that type or a subtype for the assignment
     * below to compile.
     */
    private void importCloudContacts(final ArrayList<CloudContact> contactList) {
        int count = contactList.size();
        try {
            for (int i = 0; i < count; i++) {
                ContactBkData contact = contactList.get(i);
                String name = contact.getContactName();
                String mobile = contact.getContactPhones();
                String home = contact.getContactHomePhones();
                String email = contact.getContactEmails();
                String address = contact.getContactAddresses();
                String company = contact.getContactOrganizs();
                String department = contact.getContactOrganizPosts();
                // Missing fields become "" so that every value reaching insertContact is non-null.
                // A contact whose name is "" is still skipped there.
                if(name == null) {
                    name = "";
                }
                if(mobile == null) {
                    mobile = "";
                }
                if(home == null) {
                    home = "";
                }
                if(email == null) {
                    email = "";
                }
                if(address == null) {
                    address = "";
                }
                if(company == null) {
                    company = "";
                }
                if(department == null) {
                    department = "";
                }
                insertContact(name, mobile, home, email, address, company, department);

                Message message = progressHandler.obtainMessage();
                // i + 1 makes the first contact report 1 and the last report total, matching the
                // dialog's count.
                message.arg1 = i + 1;
                message.obj = name;
                message.what = MSG_ROW_PROGRESS;
                progressHandler.sendMessage(message);
            }
            Message message = progressHandler.obtainMessage();
            message.what = MSG_DONE;
            progressHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
            Message message = progressHandler.obtainMessage();
            message.what = MSG_ERROR;
            progressHandler.sendMessage(message);
        }
    }

    /**
     * Runs on the worker thread started by importCsv. The map keys must match the ones importCsv
     * writes, or the fields come back null and are imported as "".
     */
    private void importCsvRecords(final ArrayList<HashMap<String, String>> contactList) {
        int count = contactList.size();
        try {
            for (int i = 0; i < count; i++) {
                HashMap<String, String> contact = contactList.get(i);
                String name = contact.get("name");
                String mobile = contact.get("phoneNumbers");
                String home = contact.get("homePhoneNumbers");
                String email = contact.get("emails");
                String address = contact.get("addresses");
                String company = contact.get("organizCompanies");
                String department = contact.get("organizPosts");
                if(name == null) {
                    name = "";
                }
                if(mobile == null) {
                    mobile = "";
                }
                if(home == null) {
                    home = "";
                }
                if(email == null) {
                    email = "";
                }
                if(address == null) {
                    address = "";
                }
                if(company == null) {
                    company = "";
                }
                if(department == null) {
                    department = "";
                }
                insertContact(name, mobile, home, email, address, company, department);

                Message message = progressHandler.obtainMessage();
                // i + 1 counts records handled, so the final message carries total.
                message.arg1 = i + 1;
                message.obj = name;
                message.what = MSG_ROW_PROGRESS;
                progressHandler.sendMessage(message);
            }
            Message message = progressHandler.obtainMessage();
            message.what = MSG_DONE;
            progressHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
            Message message = progressHandler.obtainMessage();
            message.what = MSG_ERROR;
            progressHandler.sendMessage(message);
        }
    }

    /**
     * Runs on a worker thread started by readXlsFile. Only the first sheet is read, and row 0 is
     * the header row.
     */
    private void importJxlSheet(jxl.Workbook sheet) {
        if (sheet == null) {
            Message message = progressHandler.obtainMessage();
            message.what = MSG_ERROR;
            progressHandler.sendMessage(message);
        }
        try {
            // Only the first sheet is read. Any exception from here to the end of the loop ends
            // the import with MSG_ERROR.
            jxl.Sheet mhSheets = sheet.getSheet(0);
            int rows = mhSheets.getRows();
            // This is the sheet-wide column count, not a per-row count. Unlike the POI path, every
            // row reads the same columns, and short rows give "" for their empty cells.
            int cols = mhSheets.getColumns();
            for (int row = 1; row < rows; row++) {
                String name = null;
                String mobile = null;
                String home = null;
                String email = null;
                String address = null;
                String company = null;
                String department = null;
                // Column order is name, mobile, home, e-mail, address, company, department, the
                // same as the POI path. Seven or more columns read all seven, and extra columns
                // are ignored.
                if (cols == 1) {
                    jxl.Cell cell = mhSheets.getCell(0, row);
                    if (cell != null) {
                        name = cell.getContents();
                    }
                } else if (cols == 2) {
                    jxl.Cell cell = mhSheets.getCell(0, row);
                    if (cell != null) {
                        name = cell.getContents();
                    }
                    jxl.Cell cellMobile = mhSheets.getCell(1, row);
                    if (cellMobile != null) {
                        mobile = cellMobile.getContents();
                    }
                } else if (cols == 3) {
                    jxl.Cell cell = mhSheets.getCell(0, row);
                    if (cell != null) {
                        name = cell.getContents();
                    }
                    jxl.Cell cellMobile = mhSheets.getCell(1, row);
                    if (cellMobile != null) {
                        mobile = cellMobile.getContents();
                    }
                    jxl.Cell cellHome = mhSheets.getCell(2, row);
                    if (cellHome != null) {
                        home = cellHome.getContents();
                    }
                } else if (cols == 4) {
                    jxl.Cell cell = mhSheets.getCell(0, row);
                    if (cell != null) {
                        name = cell.getContents();
                    }
                    jxl.Cell cellMobile = mhSheets.getCell(1, row);
                    if (cellMobile != null) {
                        mobile = cellMobile.getContents();
                    }
                    jxl.Cell cellHome = mhSheets.getCell(2, row);
                    if (cellHome != null) {
                        home = cellHome.getContents();
                    }
                    jxl.Cell cellEmail = mhSheets.getCell(3, row);
                    if (cellEmail != null) {
                        email = cellEmail.getContents();
                    }
                } else if (cols == 5) {
                    jxl.Cell cell = mhSheets.getCell(0, row);
                    if (cell != null) {
                        name = cell.getContents();
                    }
                    jxl.Cell cellMobile = mhSheets.getCell(1, row);
                    if (cellMobile != null) {
                        mobile = cellMobile.getContents();
                    }
                    jxl.Cell cellHome = mhSheets.getCell(2, row);
                    if (cellHome != null) {
                        home = cellHome.getContents();
                    }
                    jxl.Cell cellEmail = mhSheets.getCell(3, row);
                    if (cellEmail != null) {
                        email = cellEmail.getContents();
                    }
                    jxl.Cell cellAddress = mhSheets.getCell(4, row);
                    if (cellAddress != null) {
                        address = cellAddress.getContents();
                    }
                } else if (cols == 6) {
                    jxl.Cell cell = mhSheets.getCell(0, row);
                    if (cell != null) {
                        name = cell.getContents();
                    }
                    jxl.Cell cellMobile = mhSheets.getCell(1, row);
                    if (cellMobile != null) {
                        mobile = cellMobile.getContents();
                    }
                    jxl.Cell cellHome = mhSheets.getCell(2, row);
                    if (cellHome != null) {
                        home = cellHome.getContents();
                    }
                    jxl.Cell cellEmail = mhSheets.getCell(3, row);
                    if (cellEmail != null) {
                        email = cellEmail.getContents();
                    }
                    jxl.Cell cellAddress = mhSheets.getCell(4, row);
                    if (cellAddress != null) {
                        address = cellAddress.getContents();
                    }
                    jxl.Cell cellCompany = mhSheets.getCell(5, row);
                    if (cellCompany != null) {
                        company = cellCompany.getContents();
                    }
                } else if (cols >= 7) {
                    jxl.Cell cell = mhSheets.getCell(0, row);
                    if (cell != null) {
                        name = cell.getContents();
                    }
                    jxl.Cell cellMobile = mhSheets.getCell(1, row);
                    if (cellMobile != null) {
                        mobile = cellMobile.getContents();
                    }
                    jxl.Cell cellHome = mhSheets.getCell(2, row);
                    if (cellHome != null) {
                        home = cellHome.getContents();
                    }
                    jxl.Cell cellEmail = mhSheets.getCell(3, row);
                    if (cellEmail != null) {
                        email = cellEmail.getContents();
                    }
                    jxl.Cell cellAddress = mhSheets.getCell(4, row);
                    if (cellAddress != null) {
                        address = cellAddress.getContents();
                    }
                    jxl.Cell cellCompany = mhSheets.getCell(5, row);
                    if (cellCompany != null) {
                        company = cellCompany.getContents();
                    }
                    jxl.Cell cellDepartment = mhSheets.getCell(6, row);
                    if (cellDepartment != null) {
                        department = cellDepartment.getContents();
                    }
                }
                // A row whose first column is empty is skipped by insertContact for having no
                // name, but it still counts in the progress sent below.
                insertContact(name, mobile, home, email, address, company, department);

                Message message = progressHandler.obtainMessage();
                // Row 0 is the header, so row equals the number of data rows processed.
                message.arg1 = row;
                message.obj = name;
                message.what = MSG_ROW_PROGRESS;
                progressHandler.sendMessage(message);
            }
            // Reached only when every row was inserted without an exception.
            Message message = progressHandler.obtainMessage();
            message.what = MSG_DONE;
            progressHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
            Message message = progressHandler.obtainMessage();
            message.what = MSG_ERROR;
            progressHandler.sendMessage(message);
        }
    }

    /**
     * Called from errorHandler after POI could not open the file. The jxl parse and the row-count
     * check run on the handler's thread; only the row import runs on a new worker.
     */
    private void readXlsFile(String file) {
        jxl.Workbook sheet;
        File mhFile = new File(file);
        try {
            WorkbookSettings workbookSettings = new WorkbookSettings();
            // Makes jxl decode the workbook's text with the GBK charset instead of its default.
            workbookSettings.setEncoding("GBK");
            sheet = jxl.Workbook.getWorkbook(mhFile, workbookSettings);
            // Only the first sheet's size is checked here. importJxlSheet reads the same sheet
            // again from the workbook.
            jxl.Sheet sheets = sheet.getSheet(0);
            final int rows = sheets.getRows();
            int cols = sheets.getColumns();
            // A sheet holding only the header, or nothing, imports nothing. Only the toast is
            // shown, because the loading dialog was dismissed by errorHandler.
            if (rows < 2) {
                ToastUtil.show(activity, "格式有误，或数据不存在");
                return;
            }
            // The header is excluded, so a sheet of 4 rows gives total 3.
            total = rows - 1;
            showProgressDialog();
            // The anonymous Runnable can only capture an effectively final local, so the workbook
            // is copied into one.
            final jxl.Workbook finalSheet = sheet;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    importJxlSheet(finalSheet);
                }
            }).start();
        } catch (Exception e) {
            // Reached when jxl also fails to read the file. Nothing is imported and no progress
            // dialog is shown.
            e.printStackTrace();
            ToastUtil.show(activity, "格式有误，或数据不存在");
        }
    }

    /**
     * Writes one contact as a single applyBatch call. It is used by the sheet, CSV and cloud
     * paths. Multi-value text fields are split with DelimitedStrings, and each part becomes its
     * own data row.
     */
    private void insertContact(String name, String mobile, String home, String email, String address, String company, String department) throws RemoteException, OperationApplicationException {
        //如果公司不为空，需要去掉;号
        if(company != null) {
            // Both the ASCII and the full-width semicolon are removed, so "A;B；" becomes "AB".
            company = company.replace(";", "");
            company = company.replace("；", "");
            if(company.length() == 0) {
                company = "";
            }
        }

        if(department != null) {
            //如果部门不为空，需要去掉;号
            department = department.replace(";", "");
            department = department.replace("；", "");
            if(department.length() == 0) {
                department = "";
            }
        }
        // No contact is created without a name, even when the row has numbers or e-mails. The 5 ms
        // pause happens on the worker thread before returning.
        if (name == null || name.length() <= 0) {
            try {
                Thread.currentThread();
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

        // All operations for one contact go into this list so they are sent in one batch.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // The raw contact insert is the first operation, at index 0. Every data row below uses
        // this index as a back reference, so the provider fills in the id that this first insert
        // produces.
        int rawContactId = ops.size();
        // Null account type and name create a contact that belongs to no sync account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // The display name row is always added, because the early return above guarantees a
        // non-empty name.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                		name)
                .build());
        //插入手机号码
        ArrayList<String> mobileList = DelimitedStrings.splitToList(mobile);
        // A null result from splitToList adds no phone rows.
        if (mobileList != null) {
            int count = mobileList.size();
            for (int i = 0; i < count; i++) {
                String mobileStr = mobileList.get(i);
                // Email.TYPE_WORK has the value 2, the same as Phone.TYPE_MOBILE, so these rows
                // are stored as mobile numbers. Email.TYPE_HOME below has the value 1, the same as
                // Phone.TYPE_HOME.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileStr)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, mobileStr)
                        .build());
            }
        }


        //插入虚线号码
        ArrayList<String> homeList = DelimitedStrings.splitToList(home);
        if (homeList != null) {
            int count = homeList.size();
            for (int i = 0; i < count; i++) {
                String homeStr = homeList.get(i);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, homeStr)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                        .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, homeStr)
                        .build());
            }
        }

        //插入邮箱
        ArrayList<String> emailList = DelimitedStrings.splitToList(email);
        if (emailList != null) {
            int count = emailList.size();
            for (int i = 0; i < count; i++) {
                String emailStr = emailList.get(i);
                // Each e-mail part becomes one row, all typed as work addresses.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailStr)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .build());
            }
        }

        //插入地址
        ArrayList<String> addressList = DelimitedStrings.splitToList(address);
        if (addressList != null) {
            int count = addressList.size();
            for (int i = 0; i < count; i++) {
                String addressStr = addressList.get(i);
                // Each address part is stored as a formatted address string. It is not split into
                // street, city and the like.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                                addressStr)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                        .build());
            }
        }

        // The organisation row is always added, even when company and department are null or
        // empty.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
                        company)
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, department)
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, 2)
                .build());

        // Runs on the calling thread and blocks until the provider applies the batch.
        // RemoteException and OperationApplicationException propagate to the caller, whose loop
        // then posts MSG_ERROR.
        activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /**
     * Same rows as insertContact, but company and department are stored without removing
     * semicolons, and an empty name returns at once without pausing. It runs on the caller's
     * thread and needs withActivity to have been called.
     */
    public void insertContactPlain(String name, String mobile, String home, String email, String address, String company, String department) throws RemoteException, OperationApplicationException {
        if (name == null || name.length() <= 0) {
            return;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        int rawContactId = ops.size();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        // Index 0 of ops is the raw contact insert, so every back reference in this batch points
        // at the new raw contact.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        name)
                .build());
        //插入手机号码
        ArrayList<String> mobileList = DelimitedStrings.splitToList(mobile);
        // Mobile parts get type value 2, the same value as Phone.TYPE_MOBILE.
        if (mobileList != null) {
            int count = mobileList.size();
            for (int i = 0; i < count; i++) {
                String mobileStr = mobileList.get(i);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileStr)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, mobileStr)
                        .build());
            }
        }


        //插入虚线号码
        ArrayList<String> homeList = DelimitedStrings.splitToList(home);
        if (homeList != null) {
            int count = homeList.size();
            for (int i = 0; i < count; i++) {
                String homeStr = homeList.get(i);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, homeStr)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                        .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, homeStr)
                        .build());
            }
        }

        //插入邮箱
        ArrayList<String> emailList = DelimitedStrings.splitToList(email);
        if (emailList != null) {
            int count = emailList.size();
            for (int i = 0; i < count; i++) {
                String emailStr = emailList.get(i);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.DATA, emailStr)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                        .build());
            }
        }

        //插入地址
        ArrayList<String> addressList = DelimitedStrings.splitToList(address);
        if (addressList != null) {
            int count = addressList.size();
            for (int i = 0; i < count; i++) {
                String addressStr = addressList.get(i);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                                addressStr)
                        .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                                ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                        .build());
            }
        }

        // Added whether or not company or department has a value.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
                        company)
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, department)
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, 2)
                .build());

        // Any provider failure is thrown to the caller. This method has no catch and sends no
        // handler message.
        activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /**
     * Writes to the shared instance, not only to this object, and returns that instance for
     * chaining. The callback stays set for later imports until it is replaced.
     */
    public ContactImporter setCallback(ImportCallback callback) {
    	instance.callback = callback;
		return instance;
	}

    /**
     * Rejects a null or empty list with the format-error toast before any dialog is shown.
     * Otherwise it sets total to the list size and inserts on a new worker through
     * importCloudContacts.
     */
    public void importCloud(final ArrayList<CloudContact> contacts) {
        try {
            if (contacts == null) {
                ToastUtil.show(activity, "格式有误，或数据不存在");
                return;
            }
            if (contacts.size() < 1) {
                ToastUtil.show(activity, "格式有误，或数据不存在");
                return;
            }
            // The list itself is handed to the worker, so it must not be modified while the import
            // runs.
            total = contacts.size();
            showProgressDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    importCloudContacts(contacts);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(activity, "格式有误，或数据不存在");
        }
    }
    
    /**
     * Reads the whole file on the calling thread, using commas and UTF-8. Every record, including
     * the first, is treated as a contact, because no header line is skipped.
     */
    public void importCsv(final String path) {
        final ArrayList<HashMap<String, String>> records = new ArrayList<>();
        try {
            CsvReader reader = new CsvReader(path, ',', Charset.forName("UTF-8"));
            ArrayList<String []> valuesList = new ArrayList<>();
            while (reader.readRecord()) {
                String [] values = reader.getValues();
                valuesList.add(values);
            }
            reader.close();
            // Each record must have at least seven values. A line such as "a,b" has only two, so
            // index 2 throws; the catch below shows the toast and nothing from the file is
            // imported.
            for(int i = 0; i < valuesList.size(); i ++) {
                HashMap<String, String> record = new HashMap<>();
                record.put("name", valuesList.get(i)[0]);
                record.put("phoneNumbers", valuesList.get(i)[1]);
                record.put("homePhoneNumbers", valuesList.get(i)[2]);
                record.put("emails", valuesList.get(i)[3]);
                record.put("addresses", valuesList.get(i)[4]);
                record.put("organizCompanies", valuesList.get(i)[5]);
                record.put("organizPosts", valuesList.get(i)[6]);
                records.add(record);
            }
            // A file with no records is rejected before any dialog is shown.
            if(records.size() < 1) {
                ToastUtil.show(activity, "格式有误，或数据不存在");
                return;
            }
            // total equals the number of records, because every record, even one with an empty
            // name, still sends a progress message.
            total = records.size();
            showProgressDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    importCsvRecords(records);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.show(activity, "格式有误，或数据不存在");
        }
    }
    
    /**
     * Does not import anything itself. It asks another app to open the vCard file, and a null path
     * does nothing.
     */
    public void openVcf(final String path) {
    	if(path == null) {
    		return;
    	}
    	try {
    		Intent intent = new Intent();
        	intent.setAction(Intent.ACTION_VIEW);
        	File vcfFile = new File(path);
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果 SDK 版本>=24，即：Build.VERSION.SDK_INT >= 24
        		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        		//对目标应用临时授权该Uri所代表的文件
                Uri contentUri = FileProvider.getUriForFile(activity, "com.ralretor.view.activity.fileprovider", vcfFile);
                intent.setDataAndType(contentUri, "text/x-vcard");
            } else {
            	Uri uri = Uri.fromFile(vcfFile);
            	// setFlags replaces all flags, so this branch carries only FLAG_ACTIVITY_NEW_TASK
            	// and no read grant.
            	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	intent.setDataAndType(uri, "text/x-vcard");
            }
        	activity.startActivity(intent);
    	} catch (Exception e) {
    		// Shown for any exception, including ActivityNotFoundException when no installed app
    		// handles the vCard type.
    		ToastUtil.show(activity, "手机暂未安装vcf阅读器");
		}
    }
    
    /**
     * @param path
     * @description 导入Xls
     */
    public void importXls(final String path) {
        // The loading dialog stays up until sheetHandler or errorHandler dismisses it.
        LoadingDialog.getInstance().showWithMessage(activity, "正在解析xls文件...", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(path);
                    FileInputStream stream = new FileInputStream(file);
                    // Parsed with POI's xls format on a worker thread so the UI thread is not
                    // blocked by large files.
                    workbook = new HSSFWorkbook(stream);
                    sheet = workbook.getSheetAt(0);
                    // The empty message moves the import back to the handler thread, where
                    // importSheetRows reads the workbook and sheet fields set just above.
                    sheetHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any POI failure sends the path to errorHandler, which retries the same file
                    // with jxl.
                    Message message = errorHandler.obtainMessage();
                    message.obj = path;
                    errorHandler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * @param path
     * @description 导入Xlsx
     */
    public void importXlsx(final String path) {
        // Unlike importXls, a parse failure here has no jxl fallback.
        LoadingDialog.getInstance().showWithMessage(activity, "正在解析xlsx文件...", false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(path);
                    FileInputStream stream = new FileInputStream(file);
                    // xlsx files are opened with POI's XSSF workbook. Only the first sheet is
                    // used, as in importXls.
                    workbook = new XSSFWorkbook(stream);
                    sheet = (XSSFSheet) workbook.getSheetAt(0);
                    sheetHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The error goes to progressHandler, which dismisses the loading dialog and
                    // shows the format-error toast.
                    Message message = progressHandler.obtainMessage();
                    message.what = MSG_ERROR;
                    progressHandler.sendMessage(message);
                }
            }
        }).start();
    }
    
    /**
     * Takes each field as a list that is already split, so DelimitedStrings.splitToList is not
     * used here. A null list adds no rows. Companies and departments are each joined into one
     * string, and their semicolons are not removed.
     */
    public void insertGroupedContact(String name, ArrayList<String> cellMobiles, ArrayList<String> cellHomes, ArrayList<String> cellEmails, ArrayList<String> cellAddresses, ArrayList<String> cellCompanies, ArrayList<String> cellDepartments) throws RemoteException, OperationApplicationException {
        if (name == null || name.length() <= 0) {
            try {
                Thread.currentThread();
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }
        String company;
        //组合公司
        company = DelimitedStrings.joinList(cellCompanies);
        String department;
        //组合部门
        department = DelimitedStrings.joinList(cellDepartments);
        
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        
        // The raw contact insert sits at index 0 of the batch, and every data row refers back to
        // it.
        int rawContactId = ops.size();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                    name)
                .build());
        //插入手机号码
        if (cellMobiles != null) {
            int count = cellMobiles.size();
            for (int i = 0; i < count; i ++) {
                String cellMobile = cellMobiles.get(i);
                // Each list entry is stored as it is, as one phone row with type value 2, the same
                // value as Phone.TYPE_MOBILE.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, cellMobile)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, 
                    ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, cellMobile)
                    .build());
            }
        }
        //插入虚线号码
        if (cellHomes != null) {
            int count = cellHomes.size();
            for (int i = 0; i < count; i ++) {
                String cellHome = cellHomes.get(i);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, cellHome)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                    .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, cellHome)
                    .build());
            }
        }
        //插入邮箱
        if (cellEmails != null) {
            int count = cellEmails.size();
            for (int i = 0; i < count; i ++) {
                String cellEmail = cellEmails.get(i);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.DATA, cellEmail)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, 
                    ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                    .build());
            }
        }
        //插入地址
        if (cellAddresses != null) {
            int count = cellAddresses.size();
            for (int i = 0; i < count; i ++) {
                String cellAddress = cellAddresses.get(i);
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
                    cellAddress)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, 
                    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK)
                    .build());
            }
        }
        
        // A single organisation row is always added, holding the joined company and department
        // strings.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
                        company)
                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, department)
                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, 2)
                .build());
        
        // The whole contact is sent in one batch on the calling thread. Provider exceptions are
        // thrown to the caller.
        activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }
}
