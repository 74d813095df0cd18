// Stand-in for the host platform.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.EntityStore;

/**
 * A page held in memory: its show parameter, its data model, its services (the page cache of its
 * page id unless another is added), the messages it showed and the child forms waiting to open.
 */
public class FormView implements IFormView {

    private static final Log LOGGER = LogFactory.getLog(FormView.class);

    private final FormShowParameter parameter;

    private final IDataModel model;

    private final Map<Class<?>, Object> services = new HashMap<>();

    private final List<String> messages = new ArrayList<>();

    private final List<FormShowParameter> pendingForms = new ArrayList<>();

    public FormView(FormShowParameter parameter, DynamicObject dataEntity) {
        this.parameter = parameter;
        this.model = new FormDataModel(dataEntity);
        services.put(IPageCache.class, new PageCache(parameter.getPageId()));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    @Override
    public void showMessage(String message) {
        // In this stub the message is only recorded and logged, unlike the platform, which shows
        // it to the user in the client.
        messages.add(message);
        LOGGER.info("[{}] {}", getPageId(), message);
    }

    /**
     * @return the messages this page showed, oldest first
     */
    public List<String> getMessages() {
        return new ArrayList<>(messages);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        pendingForms.add(parameter);
    }

    @Override
    public void sendFormAction(IFormView view) {
        FormView sender = (FormView) view;
        for (FormShowParameter form : sender.pendingForms) {
            SessionManager.getCurrent().put(new FormView(form, EntityStore.newObject(form.getFormId())));
        }
        sender.pendingForms.clear();
    }
}
