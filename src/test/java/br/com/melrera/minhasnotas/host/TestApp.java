package br.com.melrera.minhasnotas.host;

import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import br.com.melrera.minhasnotas.eNotasApp;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.dao.EventDao;
import br.com.melrera.minhasnotas.persistence.dao.FaltaDao;
import br.com.melrera.minhasnotas.persistence.dao.HorarioDao;
import br.com.melrera.minhasnotas.persistence.dao.NotaDao;
import br.com.melrera.minhasnotas.persistence.dao.SemestreDao;
import br.com.melrera.minhasnotas.util.EventBus;

/**
 * The application as Robolectric hosts it. Robolectric keeps static fields from one test to the
 * next while each test gets a new application; the app's DAO singletons keep the Context they were
 * made with, and the one event bus keeps the screens that subscribed to it: each test starts
 * them afresh, as each start of the app's process does.
 */
public class TestApp extends eNotasApp {

    @Override
    public void onCreate() {
        for (Class<?> dao : new Class<?>[]{DisciplinaDao.class, NotaDao.class, SemestreDao.class,
                EventDao.class, FaltaDao.class, HorarioDao.class}) {
            ReflectionHelpers.setStaticField(dao, "instance", null);
        }
        ReflectionHelpers.<Map<?, ?>>getField(EventBus.getInstance(), "handlersByType").clear();
        ReflectionHelpers.<Map<?, ?>>getField(EventBus.getInstance(), "producersByType").clear();
        super.onCreate();
    }
}
