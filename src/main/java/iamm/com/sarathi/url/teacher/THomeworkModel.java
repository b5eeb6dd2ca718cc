/*
 * Upload reply; Gson fills its success string from the JSON.
 */
package iamm.com.sarathi.url.teacher;

public class THomeworkModel {
    private String success;

    public String getSuccess() {
        return success;
    }
}
