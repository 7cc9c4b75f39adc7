/*
 * Base presenter that owns one CompositeDisposable and a CoreServices filled by injection in the
 * constructor, so subclasses can reach ApiService once super() returns.
 */
package tv.federal.ui.base.presenters;

import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;

import moxy.MvpPresenter;

import retrofit2.HttpException;

import tv.federal.BaseApplication;
import tv.federal.di.services.CoreServices;
import tv.federal.ui.base.views.BaseView;

public abstract class BasePresenter<T extends BaseView> extends MvpPresenter<T> {
    protected CompositeDisposable disposable;
    protected CoreServices mCoreServices = new CoreServices();

    public BasePresenter() {
        disposable = new CompositeDisposable();
        BaseApplication.getAppComponent().inject(mCoreServices);
    }

    @Override
    public void onDestroy() {
        // After this, anything added to the disposable is disposed at once.
        disposable.dispose();
        super.onDestroy();
    }

    protected boolean isNetworkException(Throwable err) {
        // IOException covers socket timeouts and unknown hosts, and HttpException covers non-2xx
        // responses.
        return err instanceof IOException || err instanceof HttpException;
    }
}
