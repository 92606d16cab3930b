/*
 * Imports a student's courses from the FPB web portal by driving a login session with OkHttp and
 * scraping the returned HTML with Jsoup. importDisciplinas builds one client per call whose
 * in-memory cookie jar carries the session through every request. It loads the base page, posts
 * the credentials, then passes the landing page through checkVinculos, checkQuestionario and
 * checkAviso in that order; each check steps past its page only when the current URL shows it. The
 * academic status table then becomes Disciplina objects, and extractHorarios appends schedule
 * lines to their details by exact name match. Network and parsing failures reach the caller as
 * ImporterException messages.
 */
package br.com.melrera.minhasnotas.importer.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.exception.AuthenticationImporterException;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.importer.exception.VinculoImporterException;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.MySocketFactory;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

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

public class FPBImporter extends Importer {

    private static final String TAG = "FPBImporter";
    /**
     * The academic status and schedule pages are decoded from raw bytes with this charset, while
     * the login and check pages are read with body().string().
     */
    public static final String CHARSET = "ISO-8859-1";
    /**
     * Used for both the connect and read timeouts; a timeout surfaces as SocketTimeoutException
     * and is reported as a slow-connection message.
     */
    public static final int TIMEOUT = 30000;//miliseconds
    private static final String URL_BASE = "https://servicos.fpb.edu.br/";
    private static final String URL_ACADEMICO = "https://servicos.fpb.edu.br/central_atendimento/academico/";
    private static final String URL_NOTIFICACAO = "https://servicos.fpb.edu.br/central_atendimento/notificacao/";
    private static final String URL_LOGIN = URL_BASE + "logar.asp";
    private static final String URL_SITUACAO_ACADEMICA = URL_ACADEMICO + "situacao_academica.asp";
    private static final String URL_QUADRO_HORARIOS = URL_ACADEMICO + "quadro_de_horarios.asp";

    private static final String USUARIO = "usuario";
    private static final String SENHA = "senha";

    /**
     * Compared with the exact text of the status cell; CURSANDO and ELETIVA_CURSANDO have no case
     * in the switch, so such rows keep whatever status a new Disciplina starts with.
     */
    private static final String TRANCADO = "TR";
    private static final String DISPENSA = "DI";
    private static final String REPROVADO = "REPROVADO NOTA";
    private static final String REP_FALTA = "REPROVADO FALTA";
    private static final String CURSANDO = "CURSANDO";
    private static final String ELETIVA_CURSANDO = "ELETIVA CURSANDO";
    private static final String ELETIVA_APROVADA = "ELETIVA APROVADA";
    private static final String APROVADO = "APROVADO";

    /**
     * Matches a workload marker such as '(80h)' in a course name; group 0 includes the
     * parentheses.
     */
    private static final Pattern ch_pattern = Pattern.compile("\\((\\d+h)\\)");
    /**
     * Matches '<br>' followed by letters and spaces up to '<hr' in the link's data-content; the
     * capturing group holds only the last repeated character, so callers slice group 0 instead.
     */
    private static final Pattern professor_pattern = Pattern.compile("<br>([\\p{L}\\s])+<hr");

    public FPBImporter(ImporterCallback importerCallback) {
        super(ImporterType.FPB, importerCallback);
    }

    @Override
    public List<Disciplina> importDisciplinas(String matricula, String senha, String vinculo) throws ImporterException {
        List<Disciplina> disciplinas = new ArrayList<>();
        reportProgress("Acessando a página de Autoatendimento...");
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .sslSocketFactory(new MySocketFactory())
                    .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                    .cookieJar(new CookieJar() {

                        // Cookies last only as long as this client; every stored cookie is sent on
                        // every request, whatever the host or path.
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

            Request baseRequest = new Request.Builder()
                    .url(URL_BASE)
                    .get()
                    .build();

            // Opening the base page first puts any cookie the site sets there into the jar before
            // the login post; closing the body releases the connection.
            client.newCall(baseRequest)
                    .execute().body().close();

            reportProgress("Tentando fazer login...");
            FormBody body = new FormBody.Builder()
                    .add(USUARIO, matricula)
                    .add(SENHA, senha)
                    .build();

            Request request = new Request.Builder()
                    .url(URL_LOGIN)
                    .post(body)
                    .build();

            // OkHttp follows redirects by default, so response.request() below is the last request
            // in the chain.
            Response response = client.newCall(request)
                    .execute();

            Document document = Jsoup.parse(response.body().string());
            response.body().close();

            // A redirect back to the login page means the credentials were rejected.
            if (response.request().url().toString().contains("default.asp?logar")) {
                throw new AuthenticationImporterException();
            }

            // Each check returns the pair unchanged unless the current URL is its own page, and
            // each later check inspects the URL reached by the one before it, so this chain makes
            // between zero and three extra requests.
            Pair<Document, Response> result = checkVinculos(vinculo, document, response, client);

            result = checkQuestionario(result.first, result.second, client);

            result = checkAviso(result.first, result.second, client);

            document = result.first;
            response = result.second;

            reportProgress("Acessando situação acadêmica...");
            request = new Request.Builder()
                    .url(URL_SITUACAO_ACADEMICA)
                    .get()
                    .build();

            response = client.newCall(request)
                    .execute();

            document = Jsoup.parse(FormatUtils.bytesToString(response.body().bytes(), CHARSET));
            response.body().close();

            reportProgress("Obtendo disciplinas...");
            // The code reads columns 0 to 5 by index. It skips rows with a single cell, and rows
            // whose column 4 (the term) is blank.
            Elements linhas = document.select("table > tbody > tr");
            for (Element linha : linhas) {
                Elements colunas = linha.children();
                if (colunas.size() == 1) continue;

                if (TextUtils.isEmpty(colunas.get(4).text().trim())) continue;

                Disciplina disciplina = new Disciplina();

                String nome;
                // The name comes from column 1, falling back to column 0 when column 1 is blank.
                if (TextUtils.isEmpty(colunas.get(1).text().trim())) {
                    nome = colunas.get(0).text().trim();
                } else {
                    nome = colunas.get(1).text().trim();
                }

                // Example: 'CALCULO I (80h)' gives group '(80h)', and substring(1, 3) is '80'.
                // That sets 80 credits, three exams and 80 / 4 = 20 absences. Cutting at start - 1
                // drops the space before '(', leaving 'CALCULO I'.
                Matcher matcher = ch_pattern.matcher(nome);
                if (matcher.find()) {
                    String group = matcher.group(0);
                    int ch = Integer.parseInt(group.substring(1, group.length() - 2));
                    disciplina.setCreditos(ch);
                    disciplina.setQuantidadeProvas(3);
                    disciplina.setQuantidadeFaltas(calcularQtdeFaltas(ch));
                    nome = nome.substring(0, matcher.start() - 1);
                }

                // Removes every '* ' marker; extractHorarios later matches schedule cells against
                // this cleaned name.
                disciplina.setNome(nome.replace("* ", ""));

                // A missing link or attribute only loses the teacher line; the exception is
                // printed and the row is still imported.
                try {
                    Element link = colunas.get(0).select("a").first();
                    String dataContent = link.attr("data-content");
                    matcher = professor_pattern.matcher(dataContent);
                    if (matcher.find()) {
                        String professor = matcher.group(0);
                        // substring(4, length - 3) strips '<br>' and '<hr', so '<br>Ab Cd<hr'
                        // becomes 'Professor Ab Cd'.
                        disciplina.setDetails("Professor " + professor.substring(4, professor.length() - 3));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                disciplina.setSemestre(colunas.get(4).text());

                String text;
                // '7,5' becomes 7.5 after the comma swap; any non-numeric text leaves the average
                // unset.
                try {
                    text = colunas.get(2).text();
                    disciplina.setMediaFinal(Double.parseDouble(text.replace(",", ".")));
                } catch (NumberFormatException ignored) {
                }

                // When the status cell holds more than one node, the first child element's text is
                // used, so surrounding markup does not reach the switch.
                if (colunas.get(5).childNodeSize() > 1)
                    text = colunas.get(5).child(0).text();
                else
                    text = colunas.get(5).text();

                switch (text) {
                    case APROVADO:
                    case ELETIVA_APROVADA:
                    case DISPENSA:
                        disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_APROVADO);
                        break;
                    case REP_FALTA:
                        disciplina.setStatus(Disciplina.Status.REPROVADO_POR_FALTA);
                        break;
                    case REPROVADO:
                        disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_REPROVADO);
                        break;
                    case TRANCADO:
                        disciplina.setStatus(Disciplina.Status.TRANCADA);
                        break;
                }

                disciplinas.add(disciplina);
            }

            // Schedule extraction catches its own failures, so the course list is returned even
            // when the timetable page cannot be read.
            extractHorarios(disciplinas, client);

            return disciplinas;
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
    }

    @Override
    public List<Disciplina> importDisciplinas(Context context, String matricula, String senha, String vinculo) throws ImporterException {
        return importDisciplinas(matricula, senha, vinculo);
    }

    /**
     * Skips the notice page by following the 'Lembrar Depois' button, whose value is a path
     * relative to the notification directory; it throws when the button is absent.
     */
    private Pair<Document, Response> checkAviso(Document document, Response response, OkHttpClient client) throws ImporterException, IOException {
        if (!response.request().url().toString().contains("central_atendimento/notificacao/index.asp")) {
            return new Pair<>(document, response);
        }

        Log.d(TAG, "importDisciplinas: Passando aviso");
        reportProgress("Carregando página inicial...");
        Element lembrarDepois = document.select("button:contains(Lembrar Depois)").first();
        if (lembrarDepois == null) {
            throw new ImporterException("Não foi possível pular o aviso do sistema");
        }

        String url = URL_NOTIFICACAO + lembrarDepois.attr("value");
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        response = client.newCall(request)
                .execute();

        document = Jsoup.parse(response.body().string());
        response.body().close();

        return new Pair<>(document, response);
    }

    /**
     * Skips the questionnaire page by following the 'RESPONDER DEPOIS' link, whose href is
     * resolved against URL_BASE; it throws when the link is absent.
     */
    private Pair<Document, Response> checkQuestionario(Document document, Response response, OkHttpClient client) throws ImporterException, IOException {
        if (!response.request().url().toString().contains("QuestionarioListar.asp")) {
            return new Pair<>(document, response);
        }

        Log.d(TAG, "importDisciplinas: Passando aviso");

        reportProgress("Pulando questionário...");
        Element lembrarDepois = document.select("a:contains(RESPONDER DEPOIS)").first();
        if (lembrarDepois == null) {
            throw new ImporterException("Não foi possível pular o aviso do sistema");
        }

        String url = URL_BASE + lembrarDepois.attr("href");
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        response = client.newCall(request)
                .execute();

        document = Jsoup.parse(response.body().string());
        response.body().close();

        return new Pair<>(document, response);
    }

    /**
     * Picks the student link on the link-list page and follows its button to the next page.
     * vinculo selects among several links and may be null.
     */
    private Pair<Document, Response> checkVinculos(String vinculo, Document document, Response response, OkHttpClient client) throws ImporterException, IOException {
        if (!response.request().url().toString().contains("lista_vinculos.asp")) {
            return new Pair<>(document, response);
        }

        Log.d(TAG, "importDisciplinas: Selecionando vínculo");
        reportProgress("Selecionando vínculo...");
        Elements linhas = document.select("table > tbody > tr");
        if (linhas == null) {
            throw new ImporterException("Não foi possível identificar seu vínculo aluno");
        }

        List<Element> vinculosFiltered = new ArrayList<>();
        for (int i = 0; i < linhas.size(); i++) {
            Element linha = linhas.get(i);
            Elements colunas = linha.select("td");
            if (colunas == null) continue;

            // The link type is read from the third cell from the end, and only rows labelled ALUNO
            // are kept.
            String tipoVinculo = colunas.get(colunas.size() - 3).text();
            if (tipoVinculo.equals("ALUNO")) {
                vinculosFiltered.add(linhas.get(i));
            }
        }

        Element element = null;
        if (vinculosFiltered.isEmpty()) {
            throw new ImporterException("Não foi possível identificar seu vínculo de aluno");
        } else if (vinculosFiltered.size() > 1) {
            if (vinculo == null) {
                List<String> vinculos = new ArrayList<>();
                for (Element linha : vinculosFiltered) {
                    vinculos.add(linha.children().get(2).text().trim());
                }
                throw new VinculoImporterException(vinculos);
            } else {
                for (Element linha : vinculosFiltered) {
                    if (linha.children().get(2).text().trim().equals(vinculo)) {
                        element = linha;
                        break;
                    }
                }
            }
        } else {
            element = vinculosFiltered.get(0);
        }

        if (element == null) {
            throw new ImporterException("Não foi possível identificar seu vínculo de aluno");
        }

        // The first button in a cell of the chosen row holds the path, relative to URL_BASE, of
        // the page to open.
        Element secretaria = element.select("td > button").first();
        if (secretaria == null) {
            throw new ImporterException("Não foi possível identificar seu vínculo de aluno");
        }
        String url = URL_BASE + secretaria.attr("value");

        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        response = client.newCall(request)
                .execute();

        document = Jsoup.parse(response.body().string());
        response.body().close();

        return new Pair<>(document, response);
    }

    /**
     * Reads the timetable with the same session and appends one line per class slot to the details
     * of the matching Disciplina. Any failure is printed and ignored.
     */
    private void extractHorarios(List<Disciplina> disciplinas, OkHttpClient client) {
        try {
            reportProgress("Obtendo quadro de horários...");
            Request request = new Request.Builder()
                    .url(URL_QUADRO_HORARIOS)
                    .get()
                    .build();

            Response response = client.newCall(request)
                    .execute();

            Document document = Jsoup.parse(FormatUtils.bytesToString(response.body().bytes(), CHARSET));
            response.body().close();

            Elements trs = document.select("table > tbody > tr");
            int size = trs.size();

            // Row 0 is the header. Cell 0 of each row holds the start and end times as its first
            // and third child elements, and cells 1 to 6 are the day columns, so j goes to
            // Horario.Day.valueOf.
            for (int i = 1; i < size; i++) {
                Elements tds = trs.get(i).select("td");
                String inicio = tds.get(0).children().get(0).text();
                String fim = tds.get(0).children().get(2).text();

                for (int j = 1; j < 7; j++) {
                    // A cell with no child elements has no class in that slot.
                    if (tds.get(j).children().isEmpty()) continue;

                    // The second nested div holds the course name and the third holds the text
                    // appended after the time; a name that is not in the list is ignored.
                    Elements divs = tds.get(j).select("div > div");
                    String nome = divs.get(1).text();
                    Disciplina d = getDisciplina(disciplinas, nome);
                    if (d != null) {
                        Horario.Day day = Horario.Day.valueOf(j);
                        String detalhes = d.getDetails();
                        // Each slot adds one line. For example, 'Professor Ab' becomes 'Professor
                        // Ab', a newline, then the day, start-end, and the third div's text.
                        d.setDetails((TextUtils.isEmpty(detalhes) ? "" : detalhes + "\n") + day.toString() + " " + inicio + "-" + fim + " " + divs.get(2).text());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first Disciplina whose name equals nome exactly, or null; when names repeat,
     * only the first receives schedule lines.
     */
    private Disciplina getDisciplina(List<Disciplina> disciplinas, String nome) {
        for (Disciplina d : disciplinas) {
            if (d.getNome().equals(nome))
                return d;
        }
        return null;
    }

    /**
     * Integer division truncates: 80 gives 20, and 30 gives 7.
     */
    private int calcularQtdeFaltas(int creditos) {
        return creditos / 4;
    }
}
