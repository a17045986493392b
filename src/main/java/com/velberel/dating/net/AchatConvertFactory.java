/*
 * Retrofit converter factory that decodes every response into a Result using Gson and encodes
 * request bodies as UTF-8 JSON. Each response is first read as text and checked with org.json: a
 * status other than 200 becomes an error Result built from the status, the result text and
 * data.error, while a 200 body is parsed in full by the Gson adapter. The default Gson instance
 * uses STRING, which turns JSON null, objects, arrays and booleans into empty strings so that
 * string fields are not left null.
 */
package com.velberel.dating.net;

import com.velberel.dating.net.gson.NonNullFieldFactory;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * A {@linkplain Converter.Factory converter} which uses Gson for JSON.
 * <p>
 * Because Gson is so flexible in the types it supports, this converter assumes that it can handle
 * all types.
 */
public class AchatConvertFactory extends Converter.Factory {

    /**
     * Lenient String adapter: read returns the text of strings and numbers, since nextString also
     * accepts numbers, and an empty string for null, objects, arrays, booleans or any read error.
     * For example "age": 25 read into a String field gives "25", and "name": null gives "".
     */
    public static final TypeAdapter<String> STRING = new TypeAdapter<String>() {
        @Override
        public String read(JsonReader reader) {
            try {
                if (reader.peek() == JsonToken.NULL) {
                    // nextNull consumes the null token so that the following field is read from
                    // the right place.
                    reader.nextNull();
                    return "";
                }
                JsonToken token = reader.peek();
                if (token == JsonToken.BEGIN_OBJECT || token == JsonToken.BEGIN_ARRAY || token == JsonToken.BOOLEAN) {
                    // consumed whole, so the reader stays in step with the fields after it
                    reader.skipValue();
                    return "";
                }
                return reader.nextString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }

        @Override
        public void write(JsonWriter writer, String value) {

            try {
                // Null is written as JSON null, so the write side keeps nulls even though read
                // never returns null.
                if (value == null) {
                    writer.nullValue();
                } else {
                    writer.value(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Create an instance using a default {@link Gson} instance for conversion. Encoding to JSON and
     * decoding from JSON (when no charset is specified by a header) will use UTF-8.
     */
    public static AchatConvertFactory create() {
        // STRING is registered for String.class and NonNullFieldFactory as a factory; both take
        // effect for request bodies and responses, since both converters use this Gson.
        final Gson gson = new GsonBuilder().registerTypeAdapter(String.class, STRING).registerTypeAdapterFactory(new NonNullFieldFactory()).create();
        return create(gson);
    }

    /**
     * Create an instance using {@code gson} for conversion. Encoding to JSON and decoding from JSON
     * (when no charset is specified by a header) will use UTF-8.
     */
    public static AchatConvertFactory create(Gson gson) {
        return new AchatConvertFactory(gson);
    }

    private final Gson gson;

    private AchatConvertFactory(Gson gson) {
        // A null Gson is rejected at construction rather than failing later during the first
        // conversion.
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        // The adapter for the declared type is passed raw as an adapter for Result, so service
        // methods must declare a Result<...> return type for this to hold.
        final TypeAdapter adapter = gson.getAdapter(TypeToken.get(type));
        return new NsaResponseBodyConverter<>(gson, adapter);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type,
                                                          Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Request bodies use Gson's adapter for the parameter type as it is, with no Result
        // wrapping.
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }

    /**
     * Serializes one value into an in-memory buffer and wraps the bytes as a JSON request body.
     */
    private static final class GsonRequestBodyConverter<T> implements Converter<T, RequestBody> {

        private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
        private static final Charset UTF_8 = Charset.forName("UTF-8");

        private final Gson gson;
        private final TypeAdapter<T> adapter;

        GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        @Override
        public RequestBody convert(T value) throws IOException {
            Buffer buffer = new Buffer();
            // The writer encodes as UTF-8 to match the charset declared in MEDIA_TYPE.
            Writer writer = new OutputStreamWriter(buffer.outputStream(), UTF_8);
            JsonWriter jsonWriter = gson.newJsonWriter(writer);
            adapter.write(jsonWriter, value);
            // Closing the JsonWriter flushes the OutputStreamWriter into the buffer; reading the
            // bytes before this could miss characters still held in the writer.
            jsonWriter.close();
            return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
        }
    }

    /**
     * Converts a response body into Result<T>, checking the envelope status before handing the
     * body to Gson.
     */
    private static final class NsaResponseBodyConverter<T> implements Converter<ResponseBody, Result<T>> {
        private final Gson gson;
        private final TypeAdapter<Result<T>> adapter;

        NsaResponseBodyConverter(Gson gson, TypeAdapter<Result<T>> adapter) {
            this.gson = gson;
            this.adapter = adapter;
        }

        @Override
        public Result<T> convert(ResponseBody value) throws IOException {
            // string() reads the whole body once, so the same text can be parsed twice: by
            // org.json for the envelope and by Gson for the full Result.
            String bodyString = value.string();
            try {
                JSONObject json = new JSONObject(bodyString);
                // getString and getInt throw JSONException when result or status is absent, which
                // ends up as an IOException below.
                String result = json.getString("result");
                int statusCode = json.getInt("status");

                // Example: {"status":401,"result":"fail","data":{"error":"X"}} gives Result(401,
                // "fail", "X"); if data is missing, is not an object or has no error key, the
                // message is UNKNOWN_ERROR.
                if (statusCode != 200) {
                    json = json.optJSONObject("data");
                    return new Result(statusCode, result, json != null ? json.optString("error", "UNKNOWN_ERROR") : "UNKNOWN_ERROR");
                }
                // Only a 200 body reaches Gson, which decodes the whole envelope, data included,
                // into Result<T>.
                return adapter.fromJson(bodyString);
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON or missing envelope keys are rethrown as IOException, which
                // Retrofit reports to the caller as a failed call.
                throw new IOException(e);
            } finally {
                // The finally block closes the body on every path, including error returns and
                // exceptions.
                value.close();
            }
        }

    }


}
