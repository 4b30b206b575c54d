package retrofit;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import retrofit.converter.GsonConverter;

/**
 * The SDK's failure type handed to callbacks: a copy of the {@link RetrofitError} it wraps, so
 * callers may still test for RetrofitError and read its kind, response and message. It lives in
 * package {@code retrofit} because RetrofitError's full constructor is package-private. The original
 * converter is not readable, so the body is read back with the SDK's snake_case Gson.
 */
public class SkillzError extends RetrofitError {

    /**
     * Snake-case naming maps a body field such as error_message to errorMessage.
     */
    private static final GsonConverter CONVERTER = new GsonConverter(new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create());

    public SkillzError(RetrofitError error) {
        // Every field but the converter comes from the wrapped error; the cause is kept, so stack
        // traces still lead to the first failure.
        super(error.getMessage(), error.getUrl(), error.getResponse(), CONVERTER,
                error.getSuccessType(), error.getKind(), error.getCause());
    }
}
