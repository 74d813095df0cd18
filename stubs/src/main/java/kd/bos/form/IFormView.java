// Stand-in for the host platform.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/**
 * An open page: its show parameter, its data model, the services added to it (its page cache
 * among them) and the messages and forms it shows.
 */
public interface IFormView {

    String getPageId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T> void addService(Class<T> type, T service);

    <T> T getService(Class<T> type);

    void showMessage(String message);

    /**
     * Queues the opening of a child form of this page; it opens when this page's actions are sent.
     */
    void showForm(FormShowParameter parameter);

    /**
     * Sends the actions that the given view queued, opening the forms it showed.
     */
    void sendFormAction(IFormView view);
}
