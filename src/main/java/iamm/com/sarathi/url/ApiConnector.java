package iamm.com.sarathi.url;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiConnector {
    // The school's API server; it defaults to this machine, where stubs/ApiServer.java stands in for it.
    public static String BASE_URL = "http://localhost:8080/";

    public static Retrofit getUploadClient() {
        return new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
