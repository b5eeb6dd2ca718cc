/*
 * Declares the Retrofit upload endpoint: a multipart POST to exam/upload with the auth token
 * header, a profile_id query, a description part and a file part, answered with a THomeworkModel.
 */
package iamm.com.sarathi.url;

import iamm.com.sarathi.url.teacher.THomeworkModel;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiInterfaces {
    @Multipart
    @POST("exam/upload")
    Call<THomeworkModel> uploadFile(@Header("Authorization") String token, @Query("profile_id") String profileId,
                                    @Part("description") RequestBody description, @Part MultipartBody.Part file);
}
