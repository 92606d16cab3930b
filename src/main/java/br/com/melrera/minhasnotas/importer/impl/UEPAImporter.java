/*
 * Logs a student into the UEPA academic web system and turns the grade tables on its notas page
 * into Disciplina objects. A single OkHttp client with an in-memory cookie jar carries the session
 * through three requests in a fixed order: a GET of the base page, the login POST, then the GET of
 * the grades page. Each table row is matched to the semester title above its table, filtered
 * against the known semesters, and mapped to a Disciplina with fixed credit, absence and exam
 * counts. Network and parsing failures are turned into ImporterException messages for the user.
 */
package br.com.melrera.minhasnotas.importer.impl;

import android.content.Context;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.exception.AuthenticationImporterException;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Semestre;
import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.MySocketFactory;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.crashlytics.android.Crashlytics;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import lombok.SneakyThrows;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UEPAImporter extends Importer {

    /**
     * Milliseconds, used as both the connect and the read timeout of the client.
     */
    public static final int TIMEOUT = 30 * 1000; // 30 segundos

    private static final String TAG = "UEPAImporter";

    private static final String URL_BASE = "http://siga.uepa.br/sigaluno/";
    private static final String URL_LOGIN = "http://siga.uepa.br/sigaluno/valida_login.php";
    private static final String URL_NOTAS = "http://siga.uepa.br/sigaluno/notas/index.php";

    private static final String USUARIO = "matricula";
    private static final String SENHA = "senha";

    /**
     * Compared exactly, case included, against the last cell of a row after trimming and removing
     * non-breaking spaces.
     */
    private static final String REP_FALTA = "REPROVADO FALTA";
    private static final String TRANCADO = "TR";
    private static final String DISPENSA = "DI";
    private static final String APROVADO = "APROVADO";
    private static final String REPROVADO = "REPROVADO NOTA";
    private static final String CURSANDO = "CURSANDO";

    public UEPAImporter(ImporterCallback callback) {
        super(ImporterType.UEPA, callback);
    }

    @Override
    @SneakyThrows
    public List<Disciplina> importDisciplinas(String usuario, String senha, String vinculo) {
        List<Disciplina> disciplinas = new ArrayList<>();

        reportProgress("Acessando o sistema acadêmico...");
            try {
                // A new client and cookie jar are built on every call, so no session survives
                // between imports.
                OkHttpClient client = new OkHttpClient.Builder()
                        .socketFactory(new MySocketFactory())
                        .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                        .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                        .cookieJar(new CookieJar() {
                            // Keeps every cookie received and returns all of them for any URL,
                            // which is what carries the session from the first GET through login
                            // to the grades page.
                            private final Set<Cookie> cookieStore = new HashSet<>();

                            @Override
                            public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
                                cookieStore.addAll(cookies);
                            }

                            @Override
                            public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                                return new ArrayList<>(cookieStore);
                            }
                        })
                        .build();

                Request firstRequest = new Request.Builder().url(URL_BASE).get().build();
                // Only the cookies from this response are needed, so the body is closed right away
                // to release the connection.
                client.newCall(firstRequest).execute().body().close();

                reportProgress("Tentando fazer login...");
                FormBody formBody = new FormBody.Builder()
                        .add(USUARIO, usuario)
                        .add(SENHA, senha)
                        .build();
                Request request = new Request.Builder().url(URL_LOGIN)
                        .post(formBody)
                        .build();
                Response response = client.newCall(request).execute();
                Document doc = Jsoup.parse(response.body().string());
                response.body().close();
                // Any element whose text contains the error message means the login was rejected.
                Elements erroElement = doc.getElementsContainingText("Erro ao acessar o sistema!");
                if (erroElement != null && !erroElement.isEmpty()) {
                    throw new AuthenticationImporterException();
                }

                reportProgress("Acessando mapa de notas...");
                request = new Request.Builder().url(URL_NOTAS).get().build();
                response = client.newCall(request).execute();
                doc = Jsoup.parse(response.body().string());
                response.body().close();

                reportProgress("Obtendo disciplinas...");
                // Each data row of every grades table; one table exists per semester block.
                Elements disciplinasHtml = doc.select("table.tabela-minhas-notas > tbody > tr");
                Disciplina d;
                for (Element linha : disciplinasHtml) {
                    Elements colunas = linha.children();
                    // Name is read from cell 0, mean from size-2 and status from size-1, so rows
                    // with fewer than three cells can't hold all three and are skipped.
                    if (colunas.size() < 3) {
                        continue;
                    }
                    // Climbs four parents from the row and takes the text of the first child there
                    // as the semester title. The second whitespace-separated word becomes the
                    // semester, with '/' turned into '.' and 'º' and non-breaking spaces removed.
                    // A title of one word makes palavras[1] throw, which the generic catch wraps.
                    String tituloSemestre = linha.parent().parent().parent()
                            .parent().children().get(0).text().trim();
                    String[] palavras = tituloSemestre.split("\\s++");
                    String semestreRawText = palavras[1].replace("/", ".")
                            .replace("º", "")
                            .replace("\u00a0", "");
                    if (!FormatUtils.containsWord(Semestre.getSemestres(), semestreRawText)) {
                        //Semestre fora da lista de semestres conhecidos
                        continue;
                    }
                    d = new Disciplina();
                    String nomeDisciplinaRawText = colunas.get(0).text().trim()
                            .replace("\u00a0", "");
                    d.setNome(nomeDisciplinaRawText.substring(getInicioIndex(nomeDisciplinaRawText)));
                    // Credits, absence limit and exam count are constants here, not read from the
                    // page.
                    d.setCreditos(4);
                    d.setQuantidadeFaltas(15);
                    d.setQuantidadeProvas(3);
                    d.setSemestre(semestreRawText);
                    // "8.5" parses, while "7,5" or an empty cell throws NumberFormatException and
                    // leaves the mean unset.
                    try {
                        d.setMediaFinal(Double.parseDouble(colunas.get(colunas.size() - 2)
                                .text().replace("\u00a0", "")));
                    } catch (NumberFormatException ex) {
                        //Caso não consiga obter o valor da média, ela não é definida
                    }
                    String status = colunas.get((colunas.size() - 1))
                            .text()
                            .trim()
                            .replace("\u00a0", "");
                    // A status with no case, such as CURSANDO, gets no setStatus call; DI and
                    // APROVADO both count as approved.
                    switch (status) {
                        case DISPENSA:
                        case APROVADO:
                            d.setStatus(Disciplina.Status.APENAS_MEDIA_APROVADO);
                            break;

                        case REPROVADO:
                            d.setStatus(Disciplina.Status.APENAS_MEDIA_REPROVADO);
                            break;

                        case REP_FALTA:
                            d.setStatus(Disciplina.Status.REPROVADO_POR_FALTA);
                            break;

                        case TRANCADO:
                            d.setStatus(Disciplina.Status.TRANCADA);
                            break;
                    }
                    disciplinas.add(d);
                }

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                throw new ImporterException("Não foi possível buscar os dados. Tente novamente. Isso pode acontecer caso você esteja utilizando o 3G ou se sua Wifi estiver lenta");
            } catch (UnknownHostException e) {
                e.printStackTrace();
                throw new ImporterException("Não foi possível acessar o site da Universidade. Você está conectado a internet?");
            } catch (SSLHandshakeException e) {
                e.printStackTrace();
                throw new ImporterException("Não foi possível acessar o site. Tente novamente");
            } catch (NullPointerException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                throw new ImporterException("Não foi possível acessar o site. Ele está normal? Espere um pouco e tente novamente");
            } catch (ImporterException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                throw new ImporterException(e);
            }

        return disciplinas;
    }

    /**
     * The context is ignored; this delegates to the three-argument version.
     */
    @Override
    public List<Disciplina> importDisciplinas(Context context, String matricula, String senha, String vinculo) {
        return importDisciplinas(matricula, senha, vinculo);
    }

    /**
     * Returns the index just past the first '.' and past one following space, if there is one.
     * "01. Cálculo" gives 4, so the name becomes "Cálculo"; "3.Algebra" gives 2; text with no '.'
     * gives 0 and keeps the whole name.
     */
    private int getInicioIndex(String texto) {
        int index = 0;

        int tamanho = texto.length();
        for (int i = 0; i < tamanho; i++) {
            if ((texto.charAt(i) == '.') && (i + 1 < tamanho) && ((texto.charAt(i + 1) == ' '))) {
                index = i + 2;
                break;
            } else if (texto.charAt(i) == '.') {
                index = i + 1;
                break;
            }
        }

        return index;
    }

    /**
     * Integer division: 8 credits give 2, and 1 to 3 credits give 0.
     */
    private int calcularQtdeFaltas(int creditos) {
        return creditos / 4;
    }

}
