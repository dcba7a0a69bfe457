/*
 * Builds OkHttp interceptors for the HTTP client. logger prints request and response lines,
 * headers and bodies in debug mode, and reports POST traffic to BRDevtool. body adds a shared set
 * of app and device fields to every non-GET body. header retries timeouts and unsuccessful
 * responses, and can follow 3xx redirects by hand. The interceptors are independent; the order in
 * which the client adds them decides whether the logged body already holds the shared fields.
 */
package com.weltania.android.utils;

import android.text.TextUtils;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import com.weltania.android.core.WeltaNiaData;
import com.weltania.android.data.BRConstant;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BRIntercept {

    public static Interceptor logger() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Outside debug the request passes through unchanged, so no body is read or
                // copied.
                if (!WeltaNiaData.isDebug()) {
                    return chain.proceed(chain.request());
                }

                Request request = chain.request();
                RequestBody body = request.body();
                BRLogger.d("=> %s: %s", request.method(), request.url());
                for (String name : request.headers().names()) {
                    BRLogger.d("=> %s: %s", name, request.header(name));
                }

                String bodyString = null;
                if (BRUtils.isNotEmpty(body)) {
                    Buffer buffer = new Buffer();
                    // writeTo copies the body into a separate buffer, so the request can still
                    // send it afterwards.
                    body.writeTo(buffer);
                    Charset charset = StandardCharsets.UTF_8;
                    MediaType contentType = body.contentType();
                    if (BRUtils.isNotEmpty(contentType)) {
                        charset = contentType.charset(StandardCharsets.UTF_8);
                    }
                    // Parsed by requestBody2Json, which falls back to the raw text only if
                    // building the JSON throws.
                    bodyString =
                            requestBody2Json(buffer.readString(BRUtils.isEmpty(charset) ? StandardCharsets.UTF_8 : charset));
                }
                BRLogger.d("=> %s", BRUtils.fmtNull(bodyString));

                if (TextUtils.equals(request.method(), "POST")) {
                    BRDevtool.get().event("Request",request.method(),request.url().toString(),bodyString);
                }


                long startNs = System.nanoTime();
                Response response = chain.proceed(request);
                long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

                ResponseBody responseBody = response.body();
                BufferedSource source = responseBody.source();
                // Requesting Long.MAX_VALUE bytes buffers the whole body in memory.
                source.request(Long.MAX_VALUE);

                Buffer buffer = source.getBuffer();
                Charset charset = StandardCharsets.UTF_8;

                MediaType contentType = responseBody.contentType();
                if (BRUtils.isNotEmpty(contentType)) {
                    try {
                        charset = contentType.charset(StandardCharsets.UTF_8);
                    } catch (Exception ignore) {
                    }
                }

                // Reading from a clone leaves the original buffer unconsumed, so the caller can
                // still read the response body.
                bodyString = buffer.clone().readString(BRUtils.isEmpty(charset) ? StandardCharsets.UTF_8 : charset);
                BRLogger.d("=> %dms <=", tookMs);
                for (String name : response.headers().names()) {
                    BRLogger.d("<= %s: %s", name, response.header(name));
                }
                BRLogger.d("<= %s", bodyString);


                if (TextUtils.equals(request.method(), "POST")) {
                    BRDevtool.get().event("Response",request.method(),request.url().toString(),bodyString);
                }


                return response;
            }
        };
    }

    private static String requestBody2Json(String text) {
        // Each match is one multipart part: a boundary line starting with --, a line holding
        // name="...", one more line, a blank line, then the first value line. Example: a part
        // named uid, with a length header line and the value 42, becomes {"uid":"42"}.
        String begin = "--.*\r\n";
        String content = ".* name=\"([^\"]+)\"\r\n";
        String end = ".*\r\n[ ]*\r\n([^\r\n]*)";
        Pattern pattern = Pattern.compile(begin + content + end);
        Matcher matcher = pattern.matcher(text);
        try {
            JSONObject jsonObject = new JSONObject();
            // A repeated name keeps only its last value, because put overwrites the key.
            while (matcher.find()) {
                jsonObject.put(matcher.group(1), matcher.group(2));
            }
            return jsonObject.toString();
        } catch (Throwable e) {
            BRLogger.e(e, "Conversion failed");
        }
        return text;
    }

    public static Interceptor body() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                RequestBody body = null;
                // GET requests keep a null body, so only other methods get the shared fields.
                boolean isGet = request.method().toUpperCase().equals("GET");
                if (!isGet) {
                    body = request.body();
                    // A request with no body gets a form that holds only the shared fields.
                    if (BRUtils.isEmpty(body)) {
                        body = addParamsToFormBody(new FormBody.Builder().build());
                    } else {
                        if (body instanceof FormBody) {
                            body = addParamsToFormBody((FormBody) body);
                        } else if (body instanceof MultipartBody) {
                            body = addParamsToMultipartBody((MultipartBody) body);
                        } else {
                            // Any other body type, such as JSON, is replaced by a form that holds
                            // only the shared fields.
                            body = addParamsToFormBody(new FormBody.Builder().build());
                        }
                    }
                }
                Request newRequest =
                        request.newBuilder().url(request.url()).method(request.method(), body).build();
                return chain.proceed(newRequest);
            }

        };
    }


    private static BRHashMap getPostBodyMap() {
        // Built fresh on every request, so a changed token, network type or language is picked up
        // at once. Most values pass through BRUtils.fmtNull, but language does not.
        return new BRHashMap().put("appId", BRUtils.fmtNull(WeltaNiaData.getAppId()))
                .put("appKey", BRUtils.fmtNull(WeltaNiaData.getAppKey())).put("gamePlatform", "android")
                .put("sdkPlatform", BRUtils.fmtNull(WeltaNiaData.getSdkPlatform())).put("sdkVersion", BRConstant.versionName).put("sdkVersionCode", String.valueOf(BRConstant.versionCode)).put("runRomSystem", "android")
                .put("channelCode", BRUtils.fmtNull(WeltaNiaData.getChannelCode()))
                .put("network", BRUtils.fmtNull(BRUtils.getNetWorkMode())).put("phoneModel", BRUtils.fmtNull(BRUtils.getBrandModel()))
                .put("deviceId", BRUtils.fmtNull(BRUtils.getDeviceId()))
                .put("mac", BRUtils.fmtNull(BRUtils.getMacAddress())).put("adid", BRUtils.fmtNull(BRUtils.getAndroidId()))
                .put("imei", BRUtils.fmtNull(BRUtils.getAndroidImei()))
                .put("oaid", BRUtils.fmtNull(WeltaNiaData.getDeviceOAID())).put("simulator", BRUtils.isSimulator() ? "1" : "0")
                .put("gVerCode", String.valueOf(BRUtils.getVersionCode())).put("gVerName", BRUtils.fmtNull(BRUtils.getVersionName())).put("userToken", BRUtils.fmtNull(WeltaNiaData.getUserToken())).put("language", WeltaNiaData.getLanguage()).put("trumpetToken", BRUtils.fmtNull(WeltaNiaData.getTrumpetToken()));

    }


    private static MultipartBody addParamsToMultipartBody(MultipartBody multipartBody) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < multipartBody.size(); i++) {
            MultipartBody.Part part = multipartBody.part(i);
            builder.addPart(part);
        }
        BRHashMap commonParams = getPostBodyMap();
        // Shared fields are appended after the original parts, so a key present in both is sent
        // twice.
        for (String key : commonParams.keySet()) {
            builder.addFormDataPart(key, commonParams.get(key, ""));
        }

        return builder.build();
    }

    private static FormBody addParamsToFormBody(FormBody formBody) {
        FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i < formBody.size(); i++) {
            // addEncoded copies the pairs in their already-encoded form so they are not encoded
            // twice; the shared values below go through add, which encodes them.
            builder.addEncoded(formBody.encodedName(i), formBody.encodedValue(i));
        }

        BRHashMap commonParams = getPostBodyMap();
        for (String key : commonParams.keySet()) {
            builder.add(key, commonParams.get(key, ""));
        }

        return builder.build();
    }

    public static Interceptor header(int retryCount, boolean needReDirectUrl) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request().newBuilder()
                        .build();
                // Timeouts are handled first inside tryProceed, then redirects, then retries of
                // unsuccessful responses.
                Response response = tryProceed(chain, original, retryCount);
                // Each 3xx that has a Location header is followed with a new request carrying the
                // original headers plus a Referer; a 3xx without Location ends the loop and is
                // returned as is.
                while (needReDirectUrl && isRedirect(response.code())) {
                    String location = response.headers().get("Location");
                    BRLogger.d("=> %d: %s", response.code(), location);
                    if (BRUtils.isNotEmpty(location)) {
                        String newUrl = BRUtils.fmtUrl(original.url().toString(), location);
                        Request newRequest = original.newBuilder()
                                .headers(original.headers())
                                .header("Referer", original.url().toString())
                                .url(newUrl).build();
                        // The previous response is closed before the next proceed, since OkHttp
                        // needs every response body closed to release its connection.
                        response.close();
                        response = chain.proceed(newRequest);
                    } else {
                        break;
                    }
                }
                // A budget separate from the timeout retries, with negative counts treated as
                // zero. Example: retryCount 2 with replies 500, 500, 200 makes three calls and
                // returns the 200.
                int retriesLeft = Math.max(retryCount, 0);
                while (!response.isSuccessful() && retriesLeft-- > 0) {
                    BRLogger.d("=> %d. %s", retriesLeft, original.url());
                    response.close();
                    // Retries resend the original request, not the redirected one, and go through
                    // plain proceed, so a timeout here is not retried.
                    response = chain.proceed(original);
                }
                return response;
            }
        };
    }

    /**
     * 重试机制
     * @param chain
     * @param request
     * @param retries
     * @return
     */
    private static Response tryProceed(Interceptor.Chain chain, Request request, int retries) throws IOException {
        // A SocketTimeoutException resends the same request, at most retries times. Other
        // IOExceptions, and the last timeout, propagate to the caller.
        try {
            return chain.proceed(request);
        } catch (SocketTimeoutException ste) {
            BRLogger.e(ste, "Connection timed out");
            if (retries <= 0) throw ste;
            // Recursion depth is bounded by retries, so the request is sent at most retries + 1
            // times.
            return tryProceed(chain, request, retries - 1);
        }
    }

    /**
     * 存在3XX
     * @param code 状态码
     * @return true=3XX
     */
    private static boolean isRedirect(int code) {
        // Covers 300 through 399, so 304 Not Modified also counts as a redirect.
        return code >= HttpURLConnection.HTTP_MULT_CHOICE && code < HttpURLConnection.HTTP_BAD_REQUEST;
    }
}
