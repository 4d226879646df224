/*
 * Builds Retrofit service proxies whose OkHttp client adds a fixed User-Agent and a set of extra
 * headers to every request. A ServiceBuilder instance collects the base URL, user agent, header
 * map and Retrofit factories through its constructors and chained setters, and build or
 * buildWithCache turns them into a client plus a proxy for the given interface. build attaches
 * AuthenticatedInterceptor, which adds a bearer token fetched per request and invalidates that
 * token after a 401 reply. buildWithCache instead attaches BaseHeaderInterceptor and a cookie jar
 * persisted in SharedPreferences. Both start from MailAppModule.okHttpClientBuilder() and add the
 * header interceptor before a logging interceptor.
 */
package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;
import android.content.Context;

import androidx.annotation.NonNull;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.github.dmstocking.optional.java.util.Optional;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.MailAppModule;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.StringUtils;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.CallAdapter;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

public class ServiceBuilder {

    private static final String TAG = ServiceBuilder.class.getName();

    private final AuthenticationHelper authenticationHelper;
    private final Context context;
    /**
     * When empty, requests from build carry no Authorization header, and the Crashlytics account
     * key is set to an empty string.
     */
    private final Optional<Account> accountOption;
    private String baseUrl;
    private String userAgent;
    private boolean cacheEnabled = true;
    /**
     * Handed by reference to the interceptor in build and buildWithCache, so entries added through
     * addHeader after a build call still reach that client's later requests.
     */
    private Map<String, String> addHeaders = new HashMap<>();
    private CallAdapter.Factory callAdapterFactory;
    private Converter.Factory converterFactory;

    /**
     * Unlike the other constructors, this one takes the user agent as given and adds no
     * X-Client-Id or X-User-Id header; it uses Gson and RxJava until the setters replace them.
     */
    public ServiceBuilder(String baseUrl, AuthenticationHelper authenticationHelper, Context context,
                          Optional<Account> account, String userAgent) {
        this.baseUrl = baseUrl;
        this.authenticationHelper = authenticationHelper;
        this.callAdapterFactory = RxJavaCallAdapterFactory.create();
        this.context = context;
        this.accountOption = account;
        this.converterFactory = GsonConverterFactory.create();
        setUserAgent(userAgent);
    }

    public ServiceBuilder(@NonNull String baseUrl, @NonNull AuthenticationHelper authenticationHelper,
                          @NonNull Context ctx, Optional<Account> account) {
        // Delegates with a Gson converter, so it gets the same AppConf user agent and identity
        // headers as the constructor below.
        this(baseUrl, authenticationHelper, ctx, account, GsonConverterFactory.create());
    }

    public ServiceBuilder(@NonNull String baseUrl, @NonNull AuthenticationHelper authenticationHelper,
                          @NonNull Context ctx, Optional<Account> account, Converter.Factory converterFactory) {
        this.baseUrl = baseUrl;
        this.authenticationHelper = authenticationHelper;
        this.callAdapterFactory = RxJavaCallAdapterFactory.create();
        this.context = ctx;
        this.accountOption = account;
        this.converterFactory = converterFactory;
        // The user agent comes from AppConf and X-Client-Id from AndroidUtils.getId; X-User-Id,
        // holding the account name, is added only when an account is present.
        setUserAgent(AppConf.get(ctx).getUA());
        addHeader("X-Client-Id", AndroidUtils.getId(ctx));
        account.ifPresent(acc -> addHeader("X-User-Id", acc.name));
    }

    public ServiceBuilder setCallAdapterFactory(CallAdapter.Factory callAdapterFactory) {
        this.callAdapterFactory = callAdapterFactory;
        return this;
    }

    public ServiceBuilder setConverterFactory(Converter.Factory converterFactory) {
        this.converterFactory = converterFactory;
        return this;
    }

    public ServiceBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /**
     * Stored in a HashMap, so the order of headers on the wire need not follow the order of calls,
     * and a repeated key replaces the earlier value.
     */
    public ServiceBuilder addHeader(String key, String value) {
        addHeaders.put(key, value);
        return this;
    }

    public <T> T build(Class<T> apiInterface) {
        // Fails with an IllegalArgumentException before any client or interceptor is built.
        if (baseUrl == null) {
            throw new IllegalArgumentException("baseUrl could not be null");
        }
        // A new OkHttpClient and interceptor are made on each call; the interceptor uses the
        // account given to the constructor and the builder's current user agent and header map.
        OkHttpClient client = builder(context,
                new AuthenticatedInterceptor(userAgent, authenticationHelper, addHeaders, accountOption),
                cacheEnabled).build();
        return new Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl)
                .addCallAdapterFactory(callAdapterFactory)
                .addConverterFactory(converterFactory)
                .build()
                .create(apiInterface);
    }

    public static OkHttpClient.Builder builder(Context context, Interceptor interceptor) {
        return builder(context, interceptor, true);
    }

    public static OkHttpClient.Builder builder(Context context, Interceptor interceptor, Boolean cacheEnabled) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(
                message -> timber.log.Timber.tag("ServiceBuilder").d(message));
        // At Level.NONE the logging interceptor writes nothing; raising the level routes request
        // and response lines to Timber under the tag ServiceBuilder.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        // OkHttp runs application interceptors in the order they are added, so the logging
        // interceptor sees the request after the header interceptor has changed it.
        return MailAppModule.okHttpClientBuilder()
                .addInterceptor(interceptor)
                .addInterceptor(logging)
                ;
    }

    /**
     * Creation signature taking a base URL and an optional account; the implementation is supplied
     * from outside this class.
     */
    public interface Factory {
        ServiceBuilder create(String baseUrl, Optional<Account> account);
    }

    public interface AdsFactory {
        ServiceBuilder create(String baseUrl, Optional<Account> account, String userAgent);
    }

    /**
     * Sets User-Agent and the extra headers but no Authorization; buildWithCache pairs it with the
     * persistent cookie jar.
     */
    public static class BaseHeaderInterceptor implements Interceptor {

        private final String userAgent;
        private final Map<String, String> headers;

        public BaseHeaderInterceptor(@NonNull String userAgent, @NonNull Map<String, String> headers) {
            this.userAgent = userAgent;
            this.headers = headers;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            // OkHttp's addHeader appends, so the existing User-Agent is removed first to leave
            // exactly one. The extra headers below are appended the same way, so a name already on
            // the original request ends up with two values.
            builder.removeHeader("User-Agent");
            builder.addHeader("User-Agent", userAgent);
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
            return chain.proceed(builder.build());
        }

    }

    public static class AuthenticatedInterceptor implements Interceptor {

        private final Timber.Tree log = timber.log.Timber.tag("lv.inbox.mailapp.rest.retrofit.AuthenticatedInterceptor");
        private final String userAgent;
        private final Map<String, String> headers;
        private final AuthenticationHelper authenticationHelper;
        private final Optional<Account> account;

        public AuthenticatedInterceptor(@NonNull String userAgent,
                                        @NonNull AuthenticationHelper authenticationHelper,
                                        @NonNull Map<String, String> headers, Optional<Account> account) {
            this.userAgent = userAgent;
            this.headers = headers;
            this.authenticationHelper = authenticationHelper;
            this.account = account;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request.Builder builder = chain.request().newBuilder();
            builder.removeHeader("User-Agent");
            builder.addHeader("User-Agent", userAgent);
            log.d("Intercepted account: " + account);
            // Crashlytics custom keys are process-wide, so a crash report carries the account of
            // the latest request from any such client. The name goes through
            // StringUtils.sha1Encode, and an empty account gives an empty string.
            FirebaseCrashlytics.getInstance().setCustomKey("account",
                    account.map(a -> StringUtils.sha1Encode(a.name)).orElse(""));
            // The token is fetched on the thread running the call. A null token is handled like an
            // empty account, and the request goes out without Authorization.
            Optional<String> accessToken = account.flatMap(acc ->
                    Optional.ofNullable(authenticationHelper.getAccessTokenBlocking(acc)));
            accessToken.ifPresent(token -> builder.addHeader("Authorization", "Bearer " + token));
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }

            Request request = builder.build();
            log.d(request.toString() + ", with token: " + accessToken.isPresent());
            Response response = chain.proceed(request);
            log.d("Response: " + response.toString());
            // On a 401, the token that was sent is invalidated so that a later request fetches
            // another. The 401 response itself is returned unchanged, with no retry.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                accessToken.ifPresent(authenticationHelper::invalidateAccessToken);
            }
            return response;
        }
    }

    public ServiceBuilder disableCache() {
        this.cacheEnabled = false;
        return this;
    }

    /**
     * Builds without token handling: requests carry only the user agent and extra headers, and
     * cookies from the server are kept in SharedPreferences across process restarts.
     */
    public <T> T buildWithCache(Class<T> apiInterface) {
        if (baseUrl == null) {
            throw new IllegalArgumentException("baseUrl could not be null");
        }
        OkHttpClient client = builderWithCache(context,
                new BaseHeaderInterceptor(userAgent, addHeaders), cacheEnabled
        ).build();
        return new Retrofit.Builder()
                .client(client)
                .baseUrl(baseUrl)
                .addCallAdapterFactory(callAdapterFactory)
                .addConverterFactory(converterFactory)
                .build()
                .create(apiInterface);
    }

    public static OkHttpClient.Builder builderWithCache(Context context, Interceptor interceptor, Boolean cacheEnabled) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(
                message -> timber.log.Timber.tag("ServiceBuilder").d(message));
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        // SetCookieCache holds cookies in memory and SharedPrefsCookiePersistor stores them in the
        // context's SharedPreferences; a new jar is made on each call.
        PersistentCookieJar cookieJar =
                new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
        return MailAppModule.okHttpClientBuilder()
                .addInterceptor(interceptor)
                .cookieJar(cookieJar)

                // Add logging interceptor
                .addInterceptor(logging)
                ;
    }
}
