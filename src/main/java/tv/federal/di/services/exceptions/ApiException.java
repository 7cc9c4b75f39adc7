/*
 * Serves as an RxJava error consumer that turns a failure into a user-facing message. accept
 * records the error with Crashlytics, maps its type to a string resource and hands the text to the
 * subclass's call. HTTP error responses give the server-connection message. Timeouts, unreachable
 * or unknown hosts and malformed JSON give the internet-connection message, and anything else
 * gives the default one. Since the checks use instanceof, subclasses of these exceptions get the
 * same message.
 */
package tv.federal.di.services.exceptions;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.stream.MalformedJsonException;

import io.reactivex.functions.Consumer;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

import tv.federal.online.R;
import tv.federal.utils.Utils;

public abstract class ApiException implements Consumer<Throwable> {
    @Override
    public void accept(Throwable err) {
        // Unknown-host failures are not recorded, though they still produce a message.
        if (!(err instanceof UnknownHostException)) {
            FirebaseCrashlytics.getInstance().recordException(err);
        }
        call(buildErrorMessage(err));
    }

    private String buildErrorMessage(Throwable err) {
        String errorMessage;
        if (err instanceof HttpException) {
            errorMessage = Utils.getString(R.string.error_server_connection);
        } else if (err instanceof SocketTimeoutException
                || err instanceof NoRouteToHostException) {
            errorMessage = Utils.getString(R.string.error_internet_connection);
        } else if (err instanceof UnknownHostException) {
            errorMessage = Utils.getString(R.string.error_internet_connection);
        } else if (err instanceof MalformedJsonException) {
            errorMessage = Utils.getString(R.string.error_internet_connection);
        } else {
            errorMessage = Utils.getString(R.string.error_default);
        }
        return errorMessage;
    }

    public abstract void call(String message);
}
