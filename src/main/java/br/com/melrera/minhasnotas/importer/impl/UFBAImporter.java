/*
 * Logs a student into the academic portal over OkHttp and scrapes the course history table into
 * Disciplina objects. One client and its in-memory cookie jar carry the session through three
 * blocking requests in fixed order: a GET of the login endpoint, the POST of the credentials, and
 * the GET of the history page. Each table row with at least eight cells becomes one Disciplina,
 * and a row with an empty first cell inherits the semester of the row above. Progress text goes to
 * reportProgress between steps, and failures become ImporterException with Portuguese messages for
 * the user.
 */
package br.com.melrera.minhasnotas.importer.impl;

import android.content.Context;
import android.text.TextUtils;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.exception.AuthenticationImporterException;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;

import com.crashlytics.android.Crashlytics;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UFBAImporter extends Importer {
    private static final String TAG = UFBAImporter.class.getSimpleName();

    private static final String CURSANDO = "CURSANDO";
    private static final String APROVADO = "AP";
    private static final String REPROVADO = "RE";
    private static final String REP_FALTA = "RF";
    private static final String TRANCADO = "TR";
    private static final String DISPENSA = "DI";

    /**
     * Milliseconds, used for both the connect and the read timeout; hitting either surfaces as
     * SocketTimeoutException and gets the slow-connection message below.
     */
    public static final int TIMEOUT = 30000;
    private static final String USUARIO = "cpf";
    private static final String SENHA = "senha";
    private static final String URL_BASE =  "https://siac.ufba.br/SiacWWW/";
    private static final String URL_LOGIN =  URL_BASE + "LogonSubmit.do";
    private static final String URL_NOTAS =  URL_BASE + "ConsultarComponentesCurricularesCursados.do";

    public UFBAImporter(Importer.ImporterCallback callback) {
        super(ImporterType.UFBA, callback);
    }

    /**
     * Returns the rows in table order, or an empty list when the history page has no matching
     * rows, since nothing checks for emptiness.
     */
    @Override
    public List<Disciplina> importDisciplinas(String username, String password, String vinculo)
            throws ImporterException {
        List<Disciplina> disciplinas = new ArrayList<>();
        reportProgress("Acessando o sistema acadêmico...");

        try {
            // The platform's default trust store checks the certificates, and OkHttp's default
            // verifier the host name.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // Only the first trust manager is used, and it must be an X509TrustManager because
            // OkHttp's sslSocketFactory takes one alongside the socket factory.
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            TrustManager[] trustManagers = new TrustManager[] {trustManager};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .cookieJar(new CookieJar() {
                        // Built anew with each client, so no session survives between imports; it
                        // ignores the URL, keeping every cookie it is handed and sending all of
                        // them on every request, with identical cookies stored once.
                        private final Set<Cookie> cookieStore = new HashSet<>();
                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            cookieStore.addAll(cookies);
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            return new ArrayList<>(cookieStore);
                        }
                    })
                    .build();

            Request request = new Request.Builder()
                    .url(URL_LOGIN)
                    .get()
                    .build();

            // This first GET only lets the jar collect cookies before the credentials are posted;
            // the body is closed unread to release the connection.
            Response response = client.newCall(request).execute();
            response.body().close();
            reportProgress("Tentando fazer login...");
            FormBody formBody = new FormBody.Builder()
                    .add(USUARIO, username)
                    .add(SENHA, password)
                    .build();

            request = new Request.Builder()
                    .url(URL_LOGIN)
                    .post(formBody)
                    .build();

            response = client.newCall(request).execute();
            Document doc = Jsoup.parse(response.body().string());
            response.body().close();

            // A response containing "não confere" is taken as rejected credentials; any other page
            // lets the import continue, with no further check that login succeeded.
            if (doc.text().contains("não confere")) {
                throw new AuthenticationImporterException();
            }

            reportProgress("Acessando histórico...");
            request = new Request.Builder()
                    .url(URL_NOTAS)
                    .get()
                    .build();

            response = client.newCall(request).execute();
            doc = Jsoup.parse(response.body().string());
            response.body().close();

            reportProgress("Obtendo disciplinas...");
            // Matches the direct tr children of every table with class corpoHistorico, so rows
            // from several such tables are read in document order.
            Elements tabelaNotas = doc.select("table.corpoHistorico > tbody > tr");
            String semestre = null;
            for (Element linha : tabelaNotas) {
                Elements colunas = linha.children();

                // Se não possuir 8 colunas, pula para o próximo registro
                if (colunas.size() < 8) {
                    continue;
                }

                // trim() does not strip U+00A0, so non-breaking spaces are removed separately and
                // a cell holding only them counts as empty; rows whose first cells read "A", "",
                // "" all get semester "A".
                String celulaSemestre = colunas.get(0).text().trim().replace("\u00A0", "");
                if (!TextUtils.isEmpty(celulaSemestre)) {
                    semestre = celulaSemestre;
                }

                Disciplina disciplina = new Disciplina();
                disciplina.setNome(colunas.get(2).text().trim().replace("\u00A0", ""));

                String creditos = colunas.get(3).text().trim().replace("\u00A0", "");
                try {
                    // A credits cell that is not a whole number, such as an empty one, falls back
                    // to 68.
                    disciplina.setCreditos(Integer.parseInt(creditos));
                } catch (NumberFormatException e) {
                    disciplina.setCreditos(68);
                }
                // Integer division: 68 credits give 17 allowed absences, 30 give 7.
                disciplina.setQuantidadeFaltas(disciplina.getCreditos() / 4);
                disciplina.setQuantidadeProvas(3);
                disciplina.setSemestre(semestre);

                try {
                    // parseDouble ignores surrounding whitespace itself; a value with a comma or a
                    // dash fails and leaves the average unchanged.
                    disciplina.setMediaFinal(Double.parseDouble(colunas.get(6).text().replace("\u00A0", "")));
                } catch (NumberFormatException e) {
                    // Média ainda não disponível
                }

                String status = colunas.get(7).text().trim().replace("\u00A0", "");
                // Matched exactly after trimming; any other code, CURSANDO included, leaves the
                // status untouched.
                switch (status) {
                    case APROVADO:
                    case DISPENSA:
                        disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_APROVADO);
                        break;
                    case REPROVADO:
                        disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_REPROVADO);
                        break;
                    case REP_FALTA:
                        disciplina.setStatus(Disciplina.Status.REPROVADO_POR_FALTA);
                        break;
                    case TRANCADO:
                        disciplina.setStatus(Disciplina.Status.TRANCADA);
                        break;
                }

                disciplinas.add(disciplina);
            }

        }  catch (SocketTimeoutException e) {
            // Each network failure maps to its own message built from a string alone, so the cause
            // is only printed.
            e.printStackTrace();
            throw new ImporterException("Não foi possível buscar os dados. Tente novamente. Isso pode acontecer" +
                    " caso você esteja utilizando o 3G ou se sua Wifi estiver lenta");
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível acessar o site da Universidade. Você está conectado a internet?");
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível acessar o site. Tente novamente");
        } catch (NullPointerException e) {
            e.printStackTrace();
            // Unlike the network cases, a NullPointerException is also sent to the crash reporter
            // before being replaced.
            Crashlytics.logException(e);
            throw new ImporterException("Não foi possível acessar o site. Ele está normal? Espere um pouco e tente novamente");
        } catch (ImporterException e) {
            // Passes through unchanged, including one thrown inside the try, so the catch-all
            // below does not wrap it again; it has to stay before catch (Exception).
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ImporterException(e);
        }
        return disciplinas;
    }


    @Override
    public List<Disciplina> importDisciplinas(Context context, String username, String password, String vinculo) throws ImporterException {
        // The Context is ignored; both overloads give the same result.
        return importDisciplinas(username, password, vinculo);
    }
}
