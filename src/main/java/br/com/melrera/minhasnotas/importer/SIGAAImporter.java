/*
 * Logs a student into a university web portal, walks its pages and builds the list of Disciplina
 * objects with credits, semester, grade, status and weekly schedule. importDisciplinas drives the
 * whole path on one cookie-keeping OkHttp client: it opens the base page, then runs fazerLogin,
 * checkAviso and checkVinculos in that order, each passing on the page and final Response the next
 * one inspects. It then reads the class list, then the portal page, which fills the shared
 * horarios map, and then posts the menu form that opens the grades report. The grades report is
 * parsed by extractDisciplinas, or by importDisciplinasBeta when the portal uses its other layout.
 * converterHorarios and the extract helpers turn compact schedule codes into readable day, time
 * and room text.
 */
package br.com.melrera.minhasnotas.importer;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import br.com.melrera.minhasnotas.importer.exception.AuthenticationImporterException;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.importer.exception.VinculoImporterException;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.util.AppUtils;
import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.MySocketFactory;

import okhttp3.Response;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class SIGAAImporter extends Importer {
    private static final String TAG = "SIGAAImporter";
    /**
     * Seconds, used for both the connect and the read timeout of every request.
     */
    public static final long TIMEOUT = 30;
    /**
     * Set in the constructors from portalUrl. URL_BASE_SHORT is the prefix for the relative hrefs
     * and form actions read from pages, and URL_BASE is the root of the fixed page paths.
     */
    protected String URL_BASE, URL_BASE_SHORT;
    protected String URL_LOGIN;
    protected String URL_TURMAS;
    protected String URL_PORTAL_DISCENTE;
    /**
     * Form field names posted by fazerLogin; subclasses may assign other names before an import
     * runs.
     */
    protected String LOGIN = "user.login";
    protected String SENHA = "user.senha";

    /**
     * Class name to formatted schedule text. It is rebuilt from the portal page on each import,
     * and extractDisciplinas reads it afterwards, so it must be filled before the grades are
     * parsed.
     */
    private Map<String, String> horarios;
    /**
     * Exact situation labels matched against the last cell of each grades row; a label with
     * different spacing or case matches none of them.
     */
    private final String REP_FALTA = "REP. FALTA";
    private final String REPROVADO_MEDIA_E_FALTAS = "REPROVADO POR MÉDIA E POR FALTAS";
    private final String TRANCADO = "TRANCADO";
    private final String DISPENSADO = "DISPENSADO";
    private final String MATRICULADO = "MATRICULADO";
    private final String APROVADO = "APROVADO";
    private final String APROVADO_POR_NOTA = "APROVADO POR NOTA";
    private final String REPROVADO = "REPROVADO";
    private final String ERRO_AUTENTICACAO = "ErrorPage";

    /**
     * Menu label searched for in the menu script to find the value that opens the grades page;
     * subclasses can override it.
     */
    protected String MINHAS_NOTAS_ITEM = "Minhas Notas";

    /**
     * usarCustomSSL defaults to true and trustCert to false; when both are true, trustCert wins in
     * importDisciplinas.
     */
    private boolean usarCustomSSL = true;
    private boolean trustCert = false;



    /**
     * Derives every page URL from the two bases. The three constructors repeat the same derivation
     * and differ only in the TLS flags they set, so a URL change must be made in all three.
     */
    public SIGAAImporter(ImporterType type, ImporterCallback callback,
                         String urlBaseShort, String urlBase) {
        super(type, callback);

        URL_BASE_SHORT = portalUrl(urlBaseShort);
        URL_BASE = portalUrl(urlBase);
        URL_LOGIN = URL_BASE + "logar.do?dispatch=logOn";
        URL_TURMAS = URL_BASE + "portais/discente/turmas.jsf";
        URL_PORTAL_DISCENTE = URL_BASE + "verPortalDiscente.do";
    }

    /**
     * Same URLs as the shortest constructor; only the custom socket factory flag is chosen.
     */
    public SIGAAImporter(ImporterType type, ImporterCallback callback,
                         String urlBaseShort, String urlBase,
                         boolean usarCustomSSL) {
        super(type, callback);

        URL_BASE_SHORT = portalUrl(urlBaseShort);
        URL_BASE = portalUrl(urlBase);
        URL_LOGIN = URL_BASE + "logar.do?dispatch=logOn";
        URL_TURMAS = URL_BASE + "portais/discente/turmas.jsf";
        URL_PORTAL_DISCENTE = URL_BASE + "verPortalDiscente.do";

        this.usarCustomSSL = usarCustomSSL;
    }

    /**
     * Same URLs as the shortest constructor; sets both TLS flags.
     */
    public SIGAAImporter(ImporterType type, ImporterCallback callback,
                         String urlBaseShort, String urlBase,
                         boolean usarCustomSSL, boolean trustCert) {
        super(type, callback);

        URL_BASE_SHORT = portalUrl(urlBaseShort);
        URL_BASE = portalUrl(urlBase);
        URL_LOGIN = URL_BASE + "logar.do?dispatch=logOn";
        URL_TURMAS = URL_BASE + "portais/discente/turmas.jsf";
        URL_PORTAL_DISCENTE = URL_BASE + "verPortalDiscente.do";

        this.usarCustomSSL = usarCustomSSL;
        this.trustCert = trustCert;
    }


    /**
     * Runs the full import and returns one entry per class found. Every step shares the client
     * built here, so the login session cookie carries through. Network, parse and unexpected
     * failures are turned into ImporterException with a user message; authentication and
     * enrollment-choice exceptions pass through unchanged.
     */
    @Override
    public List<Disciplina> importDisciplinas(String login, String senha, String vinculoNome) throws ImporterException {
        // Refused before any network work on Android versions below Jelly Bean.
        if (AppUtils.isBelowJellyBean()) {
            throw new ImporterException("O importador do SIGAA não funciona com a sua versão do android");
        }


        List<Disciplina> disciplinas = new ArrayList<>();
        reportProgress("Abrindo a página do SIGAA...");

        try {
            Log.d(TAG, "importDisciplinas: Abrindo página de login");
            // A new cookie jar is made per call, so two imports never share a session.
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .cookieJar(new CookieJar() {
                        // Each saveFromResponse call merges into the set: a cookie replaces the
                        // stored one with its name, domain and path. Every request sends the
                        // stored cookies that match its URL.
                        private final Set<Cookie> cookieStore = new HashSet<>();

                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            saveCookies(cookieStore, cookies);
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            List<Cookie> cookies = new ArrayList<>();
                            for (Cookie cookie : cookieStore) {
                                // Cookie.matches applies OkHttp's domain, path and secure-only
                                // rules to the request URL.
                                if (cookie.matches(url)) {
                                    cookies.add(cookie);
                                }
                            }
                            return cookies;
                        }
                    });

            // The context is built from the platform's default trust store, since a null KeyStore
            // makes the factory use the defaults. The first trust manager is cast to
            // X509TrustManager, which OkHttp needs alongside the socket factory.
            if (trustCert) {
                final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, new SecureRandom());
                builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
            } else if (usarCustomSSL) {
                builder.sslSocketFactory(new MySocketFactory());
            }
            OkHttpClient client = builder.build();

            // The first GET opens the session so that the login post carries its cookies; this
            // page is handed to fazerLogin, which replaces it.
            Request request = new Request.Builder()
                    .url(URL_BASE)
                    .get()
                    .build();
            Response response = client.newCall(request).execute();
            Document document = Jsoup.parse(response.body().string());
            response.body().close();

            //Fazer login
            final Pair<Document, Response> loginResult = fazerLogin(login, senha, response, document, client);
            document = loginResult.first;

            //Verificar e passar avisos
            final Pair<Document, Response> avisoResult = checkAviso(loginResult.second, document, client);
            document = avisoResult.first;

            //Escolher vinculo
            document = checkVinculos(avisoResult.second, document, client, vinculoNome);

            reportProgress("Identificando turmas...");
            response = client.newCall(new Request.Builder()
                    .url(URL_TURMAS)
                    .get()
                    .build())
                    .execute();

            document = Jsoup.parse(response.body().string());
            response.body().close();

            // Carries the current semester down the table. A one-cell row with class periodo sets
            // it, and every later course row takes that value until the next such row; rows before
            // the first header get null.
            String semestre = null;
            Elements rows = document.select("table.listagem > tbody > tr");
            if (rows != null) {
                for (Element row : rows) {
                    Elements columns = row.select("td");
                    if (columns == null) {
                        continue;
                    }

                    //Verificar se é semestre ou disciplina
                    if (columns.size() == 1 && columns.hasClass("periodo")) {
                        semestre = columns.get(0).text();
                    } else if (columns.size() > 3) {
                        Disciplina disciplina = new Disciplina();

                        disciplina.setNome(extractNome(columns.get(0).text()));

                        String strCreditos = extractCreditos(columns.get(columns.size() - 3).text());

                        try {
                            disciplina.setCreditos(Integer.parseInt(strCreditos));
                        } catch (NumberFormatException e) {
                            disciplina.setCreditos(4);
                        }

                        disciplina.setSemestre(semestre);

                        disciplinas.add(disciplina);
                    }

                }
            }

            // Two link texts are tried. If neither is found, attr on null throws a
            // NullPointerException, which the handler below turns into the site-unavailable
            // message.
            Element portalDiscenteLink = document.select("a:containsOwn(Portal do Discente)").first();
            if (portalDiscenteLink == null) {
                portalDiscenteLink = document.select("a:containsOwn(Menu Discente)").first();
            }

            String urlPortalDiscente = URL_BASE_SHORT + portalDiscenteLink.attr("href");
            request = new Request.Builder()
                    .url(urlPortalDiscente)
                    .get()
                    .build();
            response = client.newCall(request).execute();

            document = Jsoup.parse(response.body().string());
            response.body().close();

            // The second layout is chosen when the final URL contains beta or the page has rows in
            // table.minhas-turmas; that path also reads the schedule and grades and returns on its
            // own.
            if (response.request().url().toString().contains("beta") || document.select("table.minhas-turmas > tbody > tr").size() != 0) {
                return importDisciplinasBeta(disciplinas, document, client);
            }

            reportProgress("Lendo horário atual...");
            // Schedule rows carry name, room and schedule code in their first three cells; rows
            // with an empty first cell or fewer than three cells are skipped.
            rows = document.select("div[id=turmas-portal] > table > tbody > tr");
            if (rows != null) {
                horarios = new HashMap<>();
                for (int i = 0; i < rows.size(); i++) {
                    Elements columns = rows.get(i).select("td");

                    if (columns == null || !columns.first().hasText() ||
                            columns.size() < 3) {
                        continue;
                    }

                    String nome = columns.get(0).text();
                    String sala = columns.get(1).text();
                    String horario = columns.get(2).text();
                    // A class name seen twice keeps only the schedule of its last row.
                    horarios.put(nome, converterHorarios(horario, sala));
                }
            }

            Log.d(TAG, "importDisciplinas: ## FORMS");
            // The menu form's hidden inputs are used by position, so the form must have at least
            // four; fewer throws IndexOutOfBoundsException, which the generic handler wraps.
            Elements forms = document.select("form[id=menu:form_menu_discente]");
            String formURL = forms.first().attr("action");

            Elements hiddens = forms.first().select("input[type=hidden]");

            Log.d(TAG, "importDisciplinas: ## SCRIPTS");
            Elements scripts = forms.first().select("script");

            Log.d(TAG, "importDisciplinas: ## TOKENS");
            // The menu script is split on commas, and the token right after the one containing
            // MINHAS_NOTAS_ITEM holds the value to post. If the label is absent, the index stops
            // at tokens.length, and reading the next token throws an index error, which the
            // generic handler wraps.
            String[] tokens = scripts.first().data().split(",");

            int menuItemIndex = 0;
            while (menuItemIndex < tokens.length) {
                if (tokens[menuItemIndex].contains(MINHAS_NOTAS_ITEM)) {
                    break;
                }

                menuItemIndex++;
            }
            // Quotes and surrounding spaces are stripped, so a token like " 'x'" becomes x.
            tokens[menuItemIndex + 1] = tokens[menuItemIndex + 1].trim().replaceAll("'", "");

            Log.d(TAG, "importDisciplinas: Abrindo página das Notas");
            reportProgress("Obtendo histórico...");
            // Posts the first, second and fourth hidden inputs with their own values, and the
            // third input's name with the value from the menu script in place of its own.
            FormBody requestBody = new FormBody.Builder()
                    .add(hiddens.get(0).attr("name"), hiddens.get(0).val())
                    .add(hiddens.get(1).attr("name"), hiddens.get(1).val())
                    .add(hiddens.get(2).attr("name"), tokens[menuItemIndex + 1])
                    .add(hiddens.get(3).attr("name"), hiddens.get(3).val())
                    .build();

            request = new Request.Builder()
                    .url(URL_BASE_SHORT + formURL)
                    .post(requestBody)
                    .build();
            response = client.newCall(request).execute();

            document = Jsoup.parse(response.body().string());
            response.body().close();
            // Merges the grades into the list built from the class page, matching entries by name
            // and semester.
            extractDisciplinas(disciplinas, document);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível buscar os dados. Tente novamente. " +
                    "Isso pode acontecer caso você esteja utilizando o 3G ou se sua Wifi estiver lenta");
        } catch (UnknownHostException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível acessar o site da Universidade. " +
                    "Você está conectado a internet?");
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            throw new ImporterException("Não foi possível acessar o site. Tente novamente");
        } catch (NullPointerException e) {
            e.printStackTrace();
            Crashlytics.setString("Universidade", getType().toString());
            Crashlytics.logException(e);
            throw new ImporterException("Não foi possível acessar o site. " +
                    "Ele está normal? Espere um pouco e tente novamente");
        } catch (ImporterException e) {
            throw e;
        } catch (Exception e) {
            Crashlytics.setString("Universidade", getType().toString());
            Crashlytics.logException(e);
            throw new ImporterException(e);
        }
        return disciplinas;
    }

    /**
     * Each .tabelaRelatorio table is one semester whose caption holds its name. In each row, cell
     * 1 is the class name, the third cell from the end is the grade and the last cell is the
     * situation. An existing entry with the same name and semester is updated, and rows with no
     * match become new entries with 4 credits.
     */
    protected void extractDisciplinas(List<Disciplina> disciplinas, Document document) {
        Elements tables = document.select(".tabelaRelatorio");
        for (Element table : tables) {
            String semestre = table.select("caption").first().text();
            Log.d(TAG, "importDisciplinas: Semestre - " + semestre);

            Elements rows = table.select("tbody > tr");
            for (Element row : rows) {
                Elements columns = row.select("td");

                int statusIdentifier;

                int totalColumns = columns.size();

                String disciplinaNome = columns.get(1).text();
                Log.d(TAG, "importDisciplinas: Nome - " + disciplinaNome);

                // Decimal comma becomes a dot so Double.parseDouble accepts it: "7,5" becomes
                // "7.5".
                String nota = columns.get(totalColumns - 3).text().replace(",", ".");
                Log.d(TAG, "importDisciplinas: Nota - " + nota);

                String situacao = columns.get(totalColumns - 1).text();
                Log.d(TAG, "importDisciplinas: Situacao - " + situacao);

                // getDisciplina is asked for an entry matching this name and semester; a null
                // result means a new one is added.
                Disciplina disciplina = getDisciplina(disciplinaNome, semestre, disciplinas);
                if (disciplina == null) {
                    disciplina = new Disciplina();
                    disciplina.setNome(disciplinaNome);
                    disciplina.setSemestre(semestre);
                    disciplina.setCreditos(4);
                    disciplinas.add(disciplina);
                }

                // Situation text is first mapped to a code and the code then to a status. Any
                // label not listed gets -1, which matches no case below, so that entry's status
                // and final grade stay as they were.
                switch (situacao) {
                    case REPROVADO:
                        statusIdentifier = 1;
                        break;
                    case REPROVADO_MEDIA_E_FALTAS:
                        statusIdentifier = 2;
                        break;
                    case REP_FALTA:
                        statusIdentifier = 3;
                        break;
                    case TRANCADO:
                        statusIdentifier = 5;
                        break;
                    case DISPENSADO:
                        statusIdentifier = 4;
                        break;
                    case APROVADO:
                        statusIdentifier = 6;
                        break;
                    case APROVADO_POR_NOTA:
                        statusIdentifier = 7;
                        break;
                    case MATRICULADO:
                        statusIdentifier = 0;
                        break;
                    default:
                        statusIdentifier = -1;
                        break;
                }

                switch (statusIdentifier) {
                    case 1:
                    case 2:
                        disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_REPROVADO);
                        // A grade of "--" or an empty cell leaves the final grade unset.
                        if (hasNota(nota)) {
                            double notaConvertida = Double.parseDouble(nota);
                            disciplina.setMediaFinal(notaConvertida);
                        }
                        break;
                    case 0:
                        disciplina.setStatus(Disciplina.Status.FALTANDO_NOTA);
                        break;
                    case 3:
                        disciplina.setStatus(Disciplina.Status.REPROVADO_POR_FALTA);
                        // Failing for absence always records a final grade of 0.0, whatever the
                        // grade cell shows.
                        disciplina.setMediaFinal(0.0);
                        break;
                    case 6:
                    case 7:
                        disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_APROVADO);
                        if (hasNota(nota)) {
                            double notaConvertida = Double.parseDouble(nota);
                            disciplina.setMediaFinal(notaConvertida);
                        }
                        break;
                    case 4:
                        // An exempted class counts as approved; when no grade is shown, 7.0 is
                        // recorded.
                        disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_APROVADO);
                        if (hasNota(nota)) {
                            double notaConvertida = Double.parseDouble(nota);
                            disciplina.setMediaFinal(notaConvertida);
                        } else {
                            disciplina.setMediaFinal(7.0);
                        }
                        break;
                    case 5:
                        disciplina.setStatus(Disciplina.Status.TRANCADA);
                        break;
                }

                // Every row, including unmatched situations, gets the same fixed counts of 5
                // absences and 3 exams.
                disciplina.setQuantidadeFaltas(5);
                disciplina.setQuantidadeProvas(3);

                // The schedule is attached only when the name in this table equals a horarios key
                // exactly, as read from the portal page earlier.
                if (horarios.containsKey(disciplina.getNome())) {
                    disciplina.setDetails(horarios.get(disciplina.getNome()));
                }
            }

        }
    }

    /**
     * Handles the second portal layout from the already loaded portal page. It reads the schedule,
     * then finds the grades menu entry under Ensino, posts the first form with the pair taken from
     * that entry's onclick plus all hidden inputs, and parses the grades page with
     * extractDisciplinas.
     */
    protected List<Disciplina> importDisciplinasBeta(List<Disciplina> disciplinas,
                                                     Document document, OkHttpClient client) throws IOException {
        reportProgress("Lendo horário atual...");
        Elements rows = document.select("table.minhas-turmas > tbody > tr");
        if (rows != null) {
            horarios = new HashMap<>();
            for (int i = 0; i < rows.size(); i++) {
                Elements columns = rows.get(i).select("td");

                // Rows need at least four cells: the name is the link text in cell 1, then room in
                // cell 2 and schedule code in cell 3.
                if (columns == null || !columns.first().hasText() ||
                        columns.size() < 4) {
                    continue;
                }

                String nome = columns.get(1).select("a").first().text();
                String sala = columns.get(2).text();
                String horario = columns.get(3).text();
                horarios.put(nome, converterHorarios(horario, sala));
            }
        }

        Log.d(TAG, "importDisciplinas: ## FORMS");
        Elements forms = document.select("form");
        String formURL = forms.first().attr("action");

        Elements hiddens = forms.first().select("input[type=hidden]");

        String notasMenu = forms.first().select("ul[id=main-menu] > li > a:contains(Ensino)")
                .first()
                .parent()
                .select("ul > li > a:contains(Minhas Notas)")
                .first()
                .attr("onclick");
        // Splitting the onclick on single quotes puts each quoted string in its own token. The
        // tokens just before and just after a token that is exactly ":" form the posted name and
        // value; for ...'a':'b'... these are a and b. If no such token exists, the index reaches
        // tokens.length and the next access throws.
        String[] tokens = notasMenu.split("'");

        int colonIndex = 0;
        while (colonIndex < tokens.length) {
            if (tokens[colonIndex].equals(":")) {
                break;
            }

            colonIndex++;
        }

        Log.d(TAG, "importDisciplinas: Abrindo página das Notas");
        reportProgress("Obtendo histórico...");

        FormBody.Builder builder = new FormBody.Builder()
                .add(tokens[colonIndex - 1], tokens[colonIndex + 1]);
        // Every hidden input of the form is sent after that pair, not only the first four as in
        // the other layout.
        for (Element hidden : hiddens) {
            builder.add(hidden.attr("name"), hidden.val());
        }
        FormBody requestBody = builder.build();

        Request request = new Request.Builder()
                .url(URL_BASE_SHORT + formURL)
                .post(requestBody)
                .build();
        Response response = client.newCall(request).execute();
        document = Jsoup.parse(response.body().string());
        response.body().close();

        Log.d(TAG, "importDisciplinas: ## TABELAS");
        extractDisciplinas(disciplinas, document);
        return disciplinas;
    }

    /**
     * Posts the credentials to URL_LOGIN; the response and document passed in are replaced, not
     * used. A page containing the invalid-credentials text makes it throw
     * AuthenticationImporterException. The returned Response lets the caller see the URL reached
     * after redirects.
     */
    protected Pair<Document, Response> fazerLogin(String login, String senha, Response response, Document document,
                                            OkHttpClient client) throws AuthenticationImporterException, IOException {
        Log.d(TAG, "importDisciplinas: Tentando fazer login");
        reportProgress("Tentando fazer login...");

        FormBody requestBody = new FormBody.Builder()
                .add(LOGIN, login)
                .add(SENHA, senha)
                .build();

        Request request = new Request.Builder()
                .url(URL_LOGIN)
                .post(requestBody)
                .build();
        response = client.newCall(request).execute();

        document = Jsoup.parse(response.body().string());
        response.body().close();

        Elements loginErrors = document.getElementsContainingText("Usuário e/ou senha inválidos");
        if (loginErrors != null && !loginErrors.isEmpty()) {
            throw new AuthenticationImporterException();
        }

        return new Pair<>(document, response);
    }

    /**
     * Only when the final URL contains telaAvisoLogon does it submit the page's first form,
     * sending every input with its current value. Otherwise the page and response come back
     * unchanged.
     */
    protected Pair<Document, Response> checkAviso(Response response, Document document, OkHttpClient client) throws IOException {
        if (response.request().url().toString().contains("telaAvisoLogon")) {
            Log.d(TAG, "importDisciplinas: Passando aviso");
            reportProgress("Carregando página inicial...");
            Element form = document.select("form").first();
            String formURL = form.attr("action");

            Elements inputs = form.select("input");
            FormBody.Builder builder = new FormBody.Builder();
            for (Element input : inputs) {
                builder.add(input.attr("name"), input.val());
            }
            FormBody requestBody = builder.build();

            Request request = new Request.Builder()
                    .url(URL_BASE_SHORT + formURL)
                    .post(requestBody)
                    .build();
            response = client.newCall(request).execute();

            document = Jsoup.parse(response.body().string());
            response.body().close();
        }

        return new Pair<>(document, response);
    }

    /**
     * Only when the final URL contains vinculo does it pick an enrollment. It uses the table
     * captioned exactly Ativos and reads the link in the last cell of each row with more than
     * three cells. Given a name, it follows the first link whose text matches. Given null, it
     * follows the only link, or throws VinculoImporterException with all link names when there are
     * several.
     */
    protected Document checkVinculos(Response response, Document document, OkHttpClient client,
                                     String vinculoNome) throws ImporterException, IOException {
        if (response.request().url().toString().contains("vinculo")) {
            Log.d(TAG, "importDisciplinas: Selecionando vínculo");
            reportProgress("Buscando vínculo ativo...");
            Elements captions = document.select("table > caption");
            final boolean naoEncontrouElemento = captions == null;

            if (naoEncontrouElemento) {
                throw new ImporterException("Não foi possível identificar seu vínculo ativo");
            }

            Element table = null;
            // Only the first caption reading exactly Ativos is used; its parent is the table.
            for (int i = 0; i < captions.size(); i++) {
                if (captions.get(i).text().equals("Ativos")) {
                    table = captions.get(i).parent();
                    break;
                }
            }

            if (table == null) {
                throw new ImporterException("Você não possui nenhum vínculo ativo na " + getType().toString());
            }

            Elements rows = table.select("tbody > tr");
            Element aLink = null;

            List<String> vinculos = new ArrayList<>();

            for (int i = 0; i < rows.size(); i++) {
                Elements columns = rows.get(i).select("td");
                if (columns == null || columns.size() <= 3) {
                    continue;
                }

                aLink = columns.get(columns.size() - 1).select("a").first();
                // When a name is given but no row matches, the loop ends with aLink holding the
                // last qualifying row's link, and that link is followed.
                if (vinculoNome != null && aLink.text().trim().equals(vinculoNome)) {
                    break;
                } else if (vinculoNome == null){
                    vinculos.add(aLink.text().trim());
                }
            }

            if (vinculoNome == null && vinculos.size() > 1) {
                throw new VinculoImporterException(vinculos);
            }

            // Reached when no row had more than three cells.
            if (aLink == null) {
                throw new ImporterException("Não foi possível identificar seu vínculo ativo");
            }

            String vinculoURL = URL_BASE_SHORT + aLink.attr("href");

            Request request = new Request.Builder()
                    .url(vinculoURL)
                    .get()
                    .build();
            response = client.newCall(request).execute();

            document = Jsoup.parse(response.body().string());
            response.body().close();
        }

        return document;
    }

    /**
     * Expands a schedule code into "day start end room" groups. Each digit before a shift letter
     * is a day, the letter is the shift, and the digit run after it gives the first and last class
     * slots. For "24M12" with room A1, day 2 and day 4 each get " 07:10 08:50 A1 ". An empty code
     * gives "". Any parse error is reported and the raw room and code are returned instead.
     */
    protected String converterHorarios(String horario, String sala) {
        if (TextUtils.isEmpty(horario)) {
            return "";
        }
        if (sala == null) {
            sala = "";
        }

        try {
            StringBuilder builder = new StringBuilder();
            // Estados: 0 = dia da semana, 1 = turno, 2 = aulas de início e fim
            int i = 0, j = 0, state = 0;
            String turno = null;

            // Days share the slots after them: after each day, j is moved past the remaining day
            // digits to the shift letter, and the next day digit reuses that letter and those
            // slots. On a non-digit, i jumps to j, and j moves one past it to resume after the
            // last group.
            while (i < horario.length()) {
                switch (state) {
                    case 0:
                        if (!TextUtils.isDigitsOnly(String.valueOf(horario.charAt(i)))) {
                            i = j++;
                            continue;
                        }

                        builder.append(Horario.Day.convert(String.valueOf(horario.charAt(i))));
                        j = ++i;
                        while (j < horario.length() && TextUtils.isDigitsOnly(String.valueOf(horario.charAt(j)))) {
                            j++;
                        }
                        state = 1;
                        break;
                    case 1:
                        turno = String.valueOf(horario.charAt(j++));
                        state = 2;
                        break;
                    case 2:
                        // Only the first and last digits of the slot run are kept: for "1234" the
                        // start is slot 1 and the end is slot 4.
                        String inicio = String.valueOf(horario.charAt(j++));
                        while (j < horario.length() && TextUtils.isDigitsOnly(String.valueOf(horario.charAt(j)))) {
                            j++;
                        }
                        String fim = String.valueOf(horario.charAt(j - 1));

                        builder.append(" ");
                        builder.append(extractHorario(turno, inicio, fim));
                        builder.append(" ");
                        builder.append(sala);
                        builder.append(" ");

                        state = 0;
                        break;
                }
            }

            return builder.toString();
        } catch (Exception e) {
            Crashlytics.setString("Universidade", getType().toString());
            Crashlytics.setString("Sala", sala);
            Crashlytics.setString("Horário", horario);
            Crashlytics.logException(e);
            return "Sala: " + sala + " Horário: " + horario;
        }
    }

    /**
     * Chooses the slot table by shift letter M, T or N; any other letter gives an empty string.
     * With M, 1 and 2 the result is "07:10 08:50".
     */
    protected String extractHorario(String turno, String inicio, String fim) {
        StringBuilder builder = new StringBuilder();
        switch (turno) {
            case "M":
                extractManha(builder, inicio, fim);
                break;
            case "T":
                extractTarde(builder, inicio, fim);
                break;
            case "N":
                extractNoite(builder, inicio, fim);
                break;
        }

        return builder.toString();
    }

    /**
     * Returns the first word when there is a space, for example "4 cr" gives "4". Otherwise it
     * drops the last character, for example "60h" gives "60"; a blank cell gives "". The caller
     * falls back to 4 when the result is not a number.
     */
    protected String extractCreditos(String text) {
        if (text == null) {
            return "";
        }
        text = text.trim();
        if (text.contains(" ")) {
            return text.split("\\s++")[0];
        }
        return text.isEmpty() ? text : text.substring(0, text.length() - 1);
    }

    /**
     * Splits on whitespace. When there are more than two words and the second contains "-", as in
     * "ABC123 - CALCULO I", the words from index 2 to the end are handed to FormatUtils.joinWords;
     * otherwise the text is returned as is.
     */
    protected String extractNome(String text) {
        if (text == null) {
            return "";
        }
        String[] words = text.split("\\s++");
        if (words.length > 2 && words[1].contains("-")) {
            return FormatUtils.joinWords(words, 2, words.length);
        }
        return text;
    }

    /**
     * The start table gives when a slot begins, and the end table gives when a slot ends, so slots
     * 1 to 2 span 07:10 to 08:50. A slot digit outside 1 to 6 appends nothing for that side.
     */
    protected void extractManha(StringBuilder builder, String inicio, String fim) {
        switch (inicio) {
            case "1":
                builder.append("07:10 ");
                break;
            case "2":
                builder.append("08:00 ");
                break;
            case "3":
                builder.append("08:50 ");
                break;
            case "4":
                builder.append("09:50 ");
                break;
            case "5":
                builder.append("10:40 ");
                break;
            case "6":
                builder.append("11:30 ");
                break;
        }

        switch (fim) {
            case "1":
                builder.append("08:00");
                break;
            case "2":
                builder.append("08:50");
                break;
            case "3":
                builder.append("09:40");
                break;
            case "4":
                builder.append("10:40");
                break;
            case "5":
                builder.append("11:30");
                break;
            case "6":
                builder.append("12:20");
                break;
        }

    }

    /**
     * Afternoon slots, same layout as the morning tables: slots 1 to 6 run from 13:10 to 18:20.
     */
    protected void extractTarde(StringBuilder builder, String inicio, String fim) {
        switch (inicio) {
            case "1":
                builder.append("13:10 ");
                break;
            case "2":
                builder.append("14:00 ");
                break;
            case "3":
                builder.append("14:50 ");
                break;
            case "4":
                builder.append("15:50 ");
                break;
            case "5":
                builder.append("16:40 ");
                break;
            case "6":
                builder.append("17:30 ");
                break;
        }

        switch (fim) {
            case "1":
                builder.append("14:00");
                break;
            case "2":
                builder.append("14:50");
                break;
            case "3":
                builder.append("15:40");
                break;
            case "4":
                builder.append("16:40");
                break;
            case "5":
                builder.append("17:30");
                break;
            case "6":
                builder.append("18:20");
                break;
        }
    }

    /**
     * Evening has only four slots, 19:00 to 22:20; other digits append nothing.
     */
    protected void extractNoite(StringBuilder builder, String inicio, String fim) {
        switch (inicio) {
            case "1":
                builder.append("19:00 ");
                break;
            case "2":
                builder.append("19:50 ");
                break;
            case "3":
                builder.append("20:40 ");
                break;
            case "4":
                builder.append("21:30 ");
                break;
        }

        switch (fim) {
            case "1":
                builder.append("19:50");
                break;
            case "2":
                builder.append("20:40");
                break;
            case "3":
                builder.append("21:30");
                break;
            case "4":
                builder.append("22:20");
                break;
        }
    }

    /**
     * The Context is not needed here; this overload delegates to the three-argument import.
     */
    @Override
    public List<Disciplina> importDisciplinas(Context context, String login, String senha, String vinculoNome) throws ImporterException {
        return importDisciplinas(login, senha, vinculoNome);
    }

    /**
     * Empty text and the "--" placeholder mean no grade is shown, so callers skip parsing it.
     */
    private boolean hasNota(String nota) {
        return nota != null && !nota.isEmpty() && !nota.equals("--");
    }

}
