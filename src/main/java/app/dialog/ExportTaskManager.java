package app.dialog;

import android.app.Activity;

import app.calllog.CallLogRestorer;
import app.sms.SmsImportManager;
import contacts.importer.ContactImporter;
import core.ImportCallback;

/**
 * Re-imports an exported backup file into the phone: type 0 contacts (.xls, .xlsx, .csv; a .vcf
 * is handed to the phone's vCard app), 1 SMS (.csv), 2 call log (.csv). The callback is told when
 * the import has finished.
 */
public class ExportTaskManager {

    public Activity activity;

    public ExportTaskManager(Activity activity) {
        this.activity = activity;
    }

    public static ExportTaskManager getInstance(Activity activity) {
        return new ExportTaskManager(activity);
    }

    public void startImport(int type, String title, String path, ImportCallback callback) {
        if (type == 1) {
            SmsImportManager.withActivity(activity).withListener(callback).importCsv(path);
        } else if (type == 2) {
            CallLogRestorer.withActivity(activity).withCallback(callback).importCsvFile(path);
        } else {
            ContactImporter importer = ContactImporter.withActivity(activity).setCallback(callback);
            String lower = path.toLowerCase();
            if (lower.endsWith(".xls")) {
                importer.importXls(path);
            } else if (lower.endsWith(".xlsx")) {
                importer.importXlsx(path);
            } else if (lower.endsWith(".csv")) {
                importer.importCsv(path);
            } else if (lower.endsWith(".vcf")) {
                importer.openVcf(path);
            }
        }
    }

    public void startTask(int type, String title, String path, ImportCallback callback) {
        startImport(type, title, path, callback);
    }
}
