/*
 * Covers sharing courses by QR code, end to end. A stored course is found by search, sent from its
 * row menu, and the bitmap in QrCodeDialogFragment is decoded with ZXing's QRCodeReader. The
 * course is then deleted and the decoded text is handed to MainActivity as a scanner result, after
 * which the stored copy is compared field by field. The helpers run in order: installScanner
 * registers a scanner activity, startScan drives the add menu and returns the intent it started
 * (or null), and scanned delivers a result for that intent. A last test checks DisciplinaParser
 * alone.
 */
package br.com.melrera.minhasnotas.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.activity.MainActivity;
import br.com.melrera.minhasnotas.activity.SearchResultsActivity;
import br.com.melrera.minhasnotas.persistence.dao.DisciplinaDao;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.mapping.DisciplinaParser;
import br.com.melrera.minhasnotas.persistence.mapping.ParserException;
import br.com.melrera.minhasnotas.ui.dialogs.QrCodeDialogFragment;

import static br.com.melrera.minhasnotas.search.SearchCoursesTest.pickRowAction;
import static br.com.melrera.minhasnotas.search.SearchCoursesTest.row;
import static br.com.melrera.minhasnotas.search.SearchCoursesTest.titles;
import static br.com.melrera.minhasnotas.search.SearchCoursesTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** J16: a course goes out as a QR code and comes back in through the scanner app's result. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeCoursesTest {

    /**
     * The action the registered scanner answers, compared with the action of the started intent.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    /**
     * Every field is set, weighting included, so the round trip can check each one.
     */
    private static Disciplina course(String nome) {
        Disciplina d = new Disciplina();
        d.setNome(nome);
        d.setSemestre("2023.2");
        d.setQuantidadeProvas(3);
        d.setCreditos(4);
        d.setQuantidadeFaltas(12);
        d.setHasPeso(true);
        d.setSomaPesos(10);
        d.setDetails("seg 10h");
        return d;
    }

    /** The Barcode Scanner app, installed on the device. */
    private static void installScanner() throws Exception {
        // The filter needs CATEGORY_DEFAULT, since an implicit intent passed to startActivity only
        // resolves to activities that declare it.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName scanner = new ComponentName("com.google.zxing.client.android",
                "com.google.zxing.client.android.CaptureActivity");
        pm.addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter(SCAN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(scanner, filter);
    }

    /** Picks "QR-Code" on the Disciplinas tab's add button; returns what it started. */
    private static Intent startScan(MainActivity main) {
        // The add button is found by its content description, taking the first match inside the
        // container.
        ArrayList<View> add = new ArrayList<>();
        main.findViewById(R.id.container).findViewsWithText(add, main.getString(R.string.menu_add),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        add.get(0).performClick();
        ShadowLooper.idleMainLooper();
        // The add menu opens as a MaterialDialog, and position 1 in its list is the QR-Code
        // choice. The looper is idled after each click so the dialog shows and the activity
        // starts.
        RecyclerView choices = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        choices.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // Null when nothing was started, as when no scanner is installed.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Hands the scanned text back as the scanner app does. */
    private static void scanned(MainActivity main, Intent scan, int resultCode, String contents) {
        // Only RESULT_OK carries data, holding the SCAN_RESULT text and its format. Any other code
        // sends null data.
        Intent data = resultCode != Activity.RESULT_OK ? null : new Intent()
                .putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(main).receiveResult(scan, resultCode, data);
    }

    /**
     * Copies the ARGB pixels into a luminance source and binarizes it. QRCodeReader throws if no
     * code is found, which fails the test.
     */
    private static String decode(Bitmap bmp) throws Exception {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void courseSentAsQrCodeIsStoredAgainWhenScanned() throws Exception {
        // The row id from the URI is kept for deleteById below.
        long id = ContentUris.parseId(DisciplinaDao.getInstance().insert(course("Banco de Dados")));

        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "banco");
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, search).setup().get();
        final ListView list = results.findViewById(R.id.list);
        // Results load in the background, so the test waits for the one matching row.
        waitUntil(() -> titles(list).size() == 1);
        // The row's options icon opens its menu. action_send shows the QR dialog, which is found
        // by its class-name tag.
        row(list, 0).findViewById(R.id.ic_options).performClick();
        pickRowAction(R.id.action_send);
        QrCodeDialogFragment qr = (QrCodeDialogFragment) results.getSupportFragmentManager()
                .findFragmentByTag(QrCodeDialogFragment.class.getName());
        ImageView image = qr.getDialog().findViewById(R.id.qrcode);
        String code = decode(((BitmapDrawable) image.getDrawable()).getBitmap());

        // The receiving side does not hold the course.
        DisciplinaDao.getInstance().deleteById(id);
        installScanner();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent scan = startScan(main);
        // The integrator resolved the scanner and started it with the SCAN action.
        assertEquals(SCAN, scan.getAction());
        scanned(main, scan, Activity.RESULT_OK, code);

        assertEquals("Disciplina(s) recebida(s) com sucesso", ShadowToast.getTextOfLatestToast());
        // Exactly one active course: the deleted original is not listed, and the scan stored one.
        List<Disciplina> active = DisciplinaDao.getInstance().listActive();
        assertEquals(1, active.size());
        Disciplina got = active.get(0);
        assertEquals("Banco de Dados", got.getNome());
        assertEquals("2023.2", got.getSemestre());
        assertEquals("seg 10h", got.getDetails());
        assertEquals(3, got.getQuantidadeProvas());
        assertEquals(4, got.getCreditos());
        assertEquals(12, got.getQuantidadeFaltas());
        assertTrue(got.hasPeso());
        assertEquals(10, got.getSomaPesos());
    }

    @Test
    public void scanWithoutScannerAppOrUnreadableOrCancelledStoresNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // No scanner app: the integrator offers to install it, in the app's words.
        assertNull(startScan(main));
        // The install offer shows as an AlertDialog titled with the app's barcode_title string.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.barcode_title), shadowOf(offer).getTitle().toString());

        installScanner();
        // Text that is not a course is read as a failure: an error toast is shown and nothing is
        // stored.
        scanned(main, startScan(main), Activity.RESULT_OK, "http://example.org/aula");
        assertEquals("Não foi possível ler a(s) Disciplina(s). Verifique se o QR-code é válido",
                ShadowToast.getTextOfLatestToast());

        // Reset so that shownToastCount counts only what follows the cancel.
        ShadowToast.reset();
        scanned(main, startScan(main), Activity.RESULT_CANCELED, null);
        assertEquals(0, ShadowToast.shownToastCount());
        // Neither the unreadable scan nor the cancelled one left a course behind.
        assertTrue(DisciplinaDao.getInstance().listAll().isEmpty());
    }

    @Test
    public void parserReadsOneCourseAndAListAndRejectsBadInput() throws Exception {
        DisciplinaParser parser = DisciplinaParser.getInstance();

        Disciplina semDetalhes = course("Redes");
        semDetalhes.setDetails(null);
        // null details come back as an empty string.
        List<Disciplina> one = parser.parseList(parser.toQrCode(semDetalhes));
        assertEquals(1, one.size());
        assertEquals("Redes", one.get(0).getNome());
        assertEquals("", one.get(0).getDetails());
        assertEquals("2023.2", one.get(0).getSemestre());

        Disciplina aprovada = course("Compiladores");
        aprovada.setStatus(Disciplina.Status.APROVADO);
        aprovada.setMediaFinal(8.5);
        // Both sides get true as their second argument. Status and final average survive the list
        // round trip.
        List<Disciplina> two = parser.parseList(
                parser.toQrCodeList(Arrays.asList(semDetalhes, aprovada), true), true);
        assertEquals(2, two.size());
        assertEquals("Compiladores", two.get(1).getNome());
        assertEquals(Disciplina.Status.APROVADO, two.get(1).getStatus());
        assertEquals(8.5, two.get(1).getMediaFinal(), 0);

        // A null input gives null, not an exception. A list marked isList with no entries gives an
        // empty list.
        assertNull(parser.parseList(null));
        assertTrue(parser.parseList("{\"isList\":true,\"list\":[]}").isEmpty());

        // semNotas is the single-course form of a course. Only it is parsed with true, because bad
        // == semNotas compares references and holds for that element alone. That pairing is
        // rejected, like the three other inputs parsed with false.
        String semNotas = parser.toQrCode(aprovada);
        for (String bad : new String[]{"ola", "{\"nome\":\"Redes\"}",
                "{\"isList\":false,\"qtdeProvas\":2}", semNotas}) {
            try {
                parser.parseList(bad, bad == semNotas);
                fail(bad);
            } catch (ParserException e) {
                // Every rejection is a ParserException whose message starts with the same
                // Portuguese prefix.
                assertTrue(e.getMessage().startsWith("Não foi possível ler"));
            }
        }
    }
}
