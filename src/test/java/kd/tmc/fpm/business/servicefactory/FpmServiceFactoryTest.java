/*
 * Looks up services by interface name through getBizService of FpmServiceFactory, called by
 * reflection with Runs.call. A registered interface gives an instance of its implementation, and
 * the same instance on every lookup. A concrete class or an unregistered interface fails with the
 * factory's message, which the caller receives as the cause of an InvocationTargetException.
 */
package kd.tmc.fpm.business.servicefactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.launcher.Runs;
import kd.tmc.fpm.business.domain.service.impl.ReportService;

/**
 * The service factory gives the registered implementation of an interface, made once, and refuses
 * a class that is no interface or an interface that is not registered.
 */
class FpmServiceFactoryTest {

    private static Object lookUp(String type) throws Exception {
        // The interface name is the one argument, passed as a JSON array.
        return Runs.call(FpmServiceFactory.class.getName(), "getBizService", new JSONArray(List.of(type)));
    }

    @Test
    void givesTheOneInstanceOfTheRegisteredImplementation() throws Exception {
        Object service = lookUp("kd.tmc.fpm.business.domain.service.IReportService");
        assertInstanceOf(ReportService.class, service);
        // Getting the identical object on a second lookup shows the instance is made once and
        // kept.
        assertSame(service, lookUp("kd.tmc.fpm.business.domain.service.IReportService"));
    }

    @Test
    void refusesAClassAndAnUnregisteredInterface() {
        // The message joins the class name and "is not an interface" with no space between them.
        assertEquals(ReportService.class.getName() + "is not an interface", assertThrows(InvocationTargetException.class,
                () -> lookUp(ReportService.class.getName())).getCause().getMessage());
        // Runnable is an interface but is not registered, so it fails with a different message.
        assertEquals("interface not register", assertThrows(InvocationTargetException.class,
                () -> lookUp("java.lang.Runnable")).getCause().getMessage());
    }
}
