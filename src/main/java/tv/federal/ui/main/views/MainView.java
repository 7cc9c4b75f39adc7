package tv.federal.ui.main.views;

import moxy.viewstate.strategy.OneExecutionStateStrategy;
import moxy.viewstate.strategy.StateStrategyType;

import tv.federal.data.responses.Channels;
import tv.federal.ui.base.views.BaseView;

/**
 * Интерфейс представления главного меню
 *
 * @see BaseView
 */
@StateStrategyType(OneExecutionStateStrategy.class)
public interface MainView extends BaseView {

    /**
     * Метод вызовет отображение фрагмента со списком каналов
     *
     * @param channel       {@link Channels} Объект, описывающий список каналов
     * @param currentOpened {@code int} id на текущий канал, на котором должен фокусироваться список
     */
    void onShowChannelsFragment(Channels channel, int currentOpened);

    /**
     * Метод вызовет отображение фрагмента с показом расписания телепередач
     *
     * @param channel {@link Channels} Объект, описывающий список каналов
     */
    void onShowProgramFragment(Channels channel);

    /**
     * Метод вызовет отображение диалогового окна с запросом оценки приложения
     */
    void onShowRatingDialog();

    /**
     * Метод вызовет отображение платформы распространения приложения (PlayStore, GooglePlay etc)
     */
    void onOpenAppStore();

    /**
     * Метод вызовет диалоговое окно с вводом обратной связи
     */
    void onShowFeedbackDialog();

    /**
     * Метод для отправки обратной связи
     *
     * @param subject      тема сообщения
     * @param userIP       ip-адрес пользователя
     * @param userLocation локация пользователя
     */
    void onSendFeedback(String subject, String userIP, String userLocation);

}
