/* Stand-in for the compression library's file callback (com.zxy.tiny, not served), under the name
 * the app calls: e(success, output file, error). */
package vb;

public interface g_2 {
    void e(boolean isSuccess, String outfile, Throwable t);
}
