/*
 * Recalculates every Disciplina through DisciplinaDao on a background worker thread, then reports
 * completion with a short toast.
 */
package br.com.melrera.minhasnotas.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;

public class UpdateDisciplinasService extends IntentService {
    private Handler handler;

    public UpdateDisciplinasService() {
        super("UpdateDisciplinasService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The Handler is created in onCreate, which runs on the main thread. Runnables posted to
        // it therefore run there too, while onHandleIntent runs on a worker thread.
        this.handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DisciplinaDao.getInstance().recalculateAll();

        this.showToast("Disciplinas atualizadas", Toast.LENGTH_SHORT);
    }

    private void showToast(final String message, final int duration) {
        // Guards a call made before onCreate; the toast is then skipped.
        if(this.handler == null)
            return;
        // Toasts must be shown from a thread with a Looper, so the toast is posted to the main
        // thread instead of being made here.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, duration).show();
            }
        });
    }
}
