package retrofit;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Collections;
import java.util.Map;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedString;

public class SkillzErrorTest {

    @Test
    public void keepsTheHttpErrorTextKindAndReadsSnakeCaseBodies() {
        Response response = new Response("http://127.0.0.1/v1/oauth/token", 400, "Bad Request",
                Collections.<Header>emptyList(), new TypedString("{\"error_description\":\"bad\"}"));
        RetrofitError error = RetrofitError.httpError(response.getUrl(), response, new GsonConverter(new Gson()), Map.class);

        SkillzError wrapped = new SkillzError(error);

        assertEquals("400 Bad Request", wrapped.getMessage());
        assertEquals(RetrofitError.Kind.HTTP, wrapped.getKind());
        assertEquals("bad", ((Body) wrapped.getBodyAs(Body.class)).errorDescription);
    }

    static class Body {
        String errorDescription;
    }
}
