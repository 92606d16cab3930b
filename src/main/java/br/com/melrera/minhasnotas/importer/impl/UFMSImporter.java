/*
 * Imports a student's courses by logging in to a university web system over HTTP and scraping its
 * academic history table into Disciplina objects. importDisciplinas builds one OkHttpClient whose
 * in-memory cookie jar carries the session across three requests in a fixed order: the base page
 * to collect initial cookies, the login form post, then the history page. Each course row becomes
 * a Disciplina with credits, a derived absence limit, a trimmed name, the semester of the
 * enclosing section, a final grade and a status mapped from a two-letter result code. Network and
 * parsing failures are turned into ImporterException with user-facing messages, and the Context
 * overload just delegates.
 */
package br.com.melrera.minhasnotas.importer.impl;

import android.content.Context;
import android.text.TextUtils;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.exception.AuthenticationImporterException;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;
import br.com.melrera.minhasnotas.persistence.entities.Horario;
import br.com.melrera.minhasnotas.util.MySocketFactory;
import br.com.melrera.minhasnotas.util.FormatUtils;

import okhttp3.CookieJar;
import okhttp3.Cookie;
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UFMSImporter extends Importer {

  private static final String TAG = UFMSImporter.class.getSimpleName();
  private static final String URL_BASE = "https://siscad.ufms.br/";
  private static final String URL_LOGIN = URL_BASE + "titan.php";
  private static final String URL_HISTORICO = URL_BASE + "titan.php?toSection=15";
  /**
   * Form field names used in the login post body.
   */
  private static final String USUARIO = "login", SENHA = "password";
  /**
   * Two-letter result codes read from the eighth cell of each course row; importDisciplinas maps
   * each one to a Disciplina.Status.
   */
  private static final String TRANCADO = "TR";
  private static final String DISPENSA = "DI";
  private static final String APROVADO = "AP";
  private static final String REPROVADO = "RN";
  private static final String MATRICULADO = "MA";
  private static final String REP_FALTA = "RF";
  public static final int TIMEOUT = 30000;
  /**
   * Charset used to decode the raw bytes of the history page before Jsoup parses it.
   */
  public static final String CHARSET = "ISO-8859-1";

  public UFMSImporter(ImporterCallback callback) {
    super(ImporterType.UFMS, callback);
  }

  @Override
  public List<Disciplina> importDisciplinas(String usuario, String senha, String vinculo)
      throws ImporterException {
    List<Disciplina> disciplinas = new ArrayList<>();
    reportProgress("Acessando a página...");
    try {
      OkHttpClient client = new OkHttpClient.Builder()
          .socketFactory(new MySocketFactory())
          .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
          .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
          .cookieJar(new CookieJar() {

            // Cookies are kept without regard to URL or expiry, and every stored cookie is sent on
            // every request, so the session from the first page and the login carries over to the
            // history request.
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
      //Acessa a página inicial para pegar os cookies necessários
      Request pageRequest = new Request.Builder().url(URL_BASE).get().build();
      Response pageResponse = client.newCall(pageRequest).execute();
      // Only the cookies from this response matter; the body is closed so the connection is
      // released.
      pageResponse.body().close();

      reportProgress("Tentando fazer login...");
      FormBody loginBody = new FormBody.Builder()
          .add(USUARIO, usuario)
          .add(SENHA, senha)
          .build();

      Request loginRequest = new Request.Builder().url(URL_LOGIN).post(loginBody).build();
      Response loginResponse = client.newCall(loginRequest).execute();
      Document page = Jsoup.parse(loginResponse.body().string());
      loginResponse.body().close();
      // A failed login is recognised only by this message text somewhere in the returned page; any
      // other page is treated as a successful login.
      Elements elements = page.getElementsContainingText("Login ou senha incorreta!");
      if (elements != null && !elements.isEmpty()) {
        throw new AuthenticationImporterException();
      }

      reportProgress("Acessando histórico escolar...");
      Request historicoRequest = new Request.Builder().url(URL_HISTORICO).get().build();
      Response historicoResponse = client.newCall(historicoRequest).execute();
      // The body is read as bytes and decoded with CHARSET explicitly, rather than with whatever
      // charset the response declares.
      page = Jsoup.parse(FormatUtils.bytesToString(historicoResponse.body().bytes(), CHARSET));
      historicoResponse.body().close();

      reportProgress("Obtendo disciplinas...");
      // Each row of the history table is either a one-cell section header carrying the semester, a
      // column header row starting with "Período", or a course row.
      Elements rows = page.select("table.caixaAzul > tbody > tr");
      // Stays null for any course row that comes before the first section header.
      String semestre = null;
      for (Element row : rows) {
        Elements cells = row.children();
        if (cells.size() == 1) { //nova seção de uma nova matriz ou de novo semestre
          // The second whitespace-separated word of the header becomes the semester of the rows
          // below it, e.g. a header "Semestre 2015/1" gives "2015/1"; a one-word header makes this
          // index fail and ends in the generic Exception handler.
          semestre = cells.get(0).text().split("\\s++")[1];
        } else {
          //Cabeçalho
          if (cells.get(0).text().equals("Período")) {
            continue;
          }

          Disciplina disciplina = new Disciplina();
          String nome = cells.get(0).text().trim();
          // A non-numeric credit cell throws NumberFormatException, which the generic Exception
          // handler wraps into an ImporterException.
          int creditos = Integer.parseInt(cells.get(1).text().trim());
          disciplina.setCreditos(creditos);
          // Every course is given three grades, whatever its credits.
          disciplina.setQuantidadeProvas(3);
          // Integer division by four, e.g. 68 credits gives 17 absences.
          disciplina.setQuantidadeFaltas(calcularQtdeFaltas(creditos));
          disciplina.setNome(extractNome(nome));
          disciplina.setSemestre(semestre);
          // A blank or non-numeric grade is ignored and leaves the default; commas become decimal
          // points, so "7,5" parses as 7.5.
          try {
            disciplina.setMediaFinal(Double.parseDouble(cells.get(6)
                .text()
                .trim()
                .replaceAll(",", ".")));
          } catch (NumberFormatException e) {
          }
          String resultado = cells.get(7).text();
          // A result code that matches none of these cases leaves the status unset.
          switch (resultado) {
            case TRANCADO:
              disciplina.setStatus(Disciplina.Status.TRANCADA);
              break;
            case MATRICULADO:
              disciplina.setStatus(Disciplina.Status.FALTANDO_NOTA);
              // An enrolled course has no final grade yet, so -1 overwrites any number parsed from
              // the grade cell.
              disciplina.setMediaFinal(-1);
              break;
            case DISPENSA:
            case APROVADO:
              disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_APROVADO);
              break;
            case REPROVADO:
              disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_REPROVADO);
              break;
            case REP_FALTA:
              disciplina.setStatus(Disciplina.Status.REPROVADO_POR_FALTA);
              break;
          }
          disciplinas.add(disciplina);
        }
      }
      return disciplinas;
    } catch (SocketTimeoutException e) {
      e.printStackTrace();
      throw new ImporterException("Não foi possível buscar os dados. Tente " +
          "novamente. Isso pode acontecer caso você esteja utilizando o 3G ou " +
          "se sua Wifi estiver lenta");
    } catch (UnknownHostException e) {
      e.printStackTrace();
      throw new ImporterException("Não foi possível acessar o site da Universidade. " +
          "Você está conectado a internet?");
    } catch (SSLHandshakeException e) {
      e.printStackTrace();
      throw new ImporterException("Não foi possível acessar o site. Tente novamente");
    } catch (NullPointerException e) {
      e.printStackTrace();
      Crashlytics.logException(e);
      throw new ImporterException("Não foi possível acessar o site. Ele está " +
          "normal? Espere um pouco e tente novamente");
    } catch (ImporterException e) {
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      throw new ImporterException(e);
    }
  }

  /**
   * The Context is ignored.
   */
  @Override
  public List<Disciplina> importDisciplinas(Context context,
      String usuario,
      String senha,
      String vinculo)
      throws ImporterException {
    return importDisciplinas(usuario, senha, vinculo);
  }

  /**
   * Requests the history address again with the given client and appends schedule lines to
   * matching courses' details. Every row after the first is a time slot: the first cell's first
   * and third children hold the start and end times, and cells 1 to 6 are weekdays passed to
   * Horario.Day.valueOf. A course is matched by exact name from the second inner div, and the
   * third div's text follows the time. Any failure is printed and swallowed, keeping the details
   * added so far.
   */
  private void extractHorarios(List<Disciplina> disciplinas, OkHttpClient client) {
    try {
      reportProgress("Obtendo quadro de horários...");
      Request request = new Request.Builder().url(URL_HISTORICO).get().build();
      Response response = client.newCall(request).execute();
      Document page = Jsoup.parse(FormatUtils.bytesToString(response.body().bytes(), CHARSET));
      response.body().close();

      Elements rows = page.select("table > tbody > tr");
      for (int i = 1, numLinhas = rows.size(); i < numLinhas; i++) {
        Elements cells = rows.get(i).select("td");
        String horaIni = cells.get(0).children().get(0).text();
        String horaFim = cells.get(0).children().get(2).text();
        for (int j = 1; j < 7; j++) {
          if (!cells.get(j).children().isEmpty()) {
            Elements info = cells.get(j).select("div > div");
            Disciplina disciplina = getDisciplina(disciplinas, info.get(1).text());
            if (disciplina != null) {
              Horario.Day d = Horario.Day.valueOf(j);
              String details = disciplina.getDetails();
              // Slot lines are joined with newlines, and the first one gets no leading newline.
              details = (TextUtils.isEmpty(details) ? "" : details + "\n")
                  + d.toString() + " " + horaIni + "-" + horaFim + " " + info.get(2).text();
              disciplina.setDetails(details);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Drops the first two whitespace-separated words and joins the rest with single spaces, e.g.
   * "ABC123 - Calculo I" splits into four words, the loop appends "Calculo " and the last word
   * gives "Calculo I". With two words or fewer the loop does not run and only the last word is
   * returned. Any exception is logged to Crashlytics and yields a null name.
   */
  private String extractNome(String nome) {
    try {
      String[] palavras = nome.split("\\s++");
      StringBuilder builder = new StringBuilder();
      for (int i = 2; i < palavras.length - 1; i++) {
        builder.append(palavras[i]);
        builder.append(" ");
      }
      return builder.append(palavras[palavras.length - 1]).toString();
    } catch (Exception e) {
      Crashlytics.logException(e);
      return null;
    }
  }

  /**
   * Linear search that returns the first course whose name equals nome exactly, or null when none
   * does.
   */
  private Disciplina getDisciplina(List<Disciplina> disciplinas, String nome) {
    for (Disciplina disciplina : disciplinas) {
      if (disciplina.getNome().equals(nome)) {
        return disciplina;
      }
    }
    return null;
  }

  /**
   * Integer division, e.g. 68 credits gives 17 and 3 credits gives 0.
   */
  private int calcularQtdeFaltas(int creditos) {
    return creditos / 4;
  }
}
