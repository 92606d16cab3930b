/*
 * Logs a student into the IFPB academic portal, turns the history table into Disciplina objects,
 * then fills in their class schedules. importDisciplinas runs a fixed sequence on one OkHttpClient
 * whose cookie jar carries the session: fetch the front page, post the login form, read the
 * history page, then call extractHorarios. The schedule step finds each subject by the code stored
 * in its details field and replaces that code with readable times built by converterHorarios and
 * the per-shift time tables. Failures in the main sequence become ImporterException with a
 * user-facing message, while schedule failures are only printed.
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

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class IFPBImporter extends Importer {
  private static final String TAG = "IFPBImporter";
  /**
   * Used in milliseconds for both the connect and the read timeout, so each stalled step waits up
   * to 30 seconds.
   */
  public static final int TIMEOUT = 30000;

  private static final String URL_BASE = "https://suap.ifpb.edu.br/";
  private static final String URL_LOGIN = "https://suap.ifpb.edu.br/accounts/login/";
  private static final String URL_HISTORICO = "https://suap.ifpb.edu.br/edu/aluno/%s/?tab=historico";
  private static final String URL_HORARIOS = "https://suap.ifpb.edu.br/edu/locais_aula_aluno/";

  /**
   * Form field names the login post uses for the password and the user name.
   */
  private static final String SENHA = "password";
  private static final String USUARIO = "username";

  /**
   * Labels compared with the upper-cased text of the status column; a label must match exactly to
   * be recognised.
   */
  private static final String APROVADO = "APROVADO";
  private static final String REPROVADO = "REPROVADO";
  private static final String DISPENSA = "DISPENSADO";
  private static final String MATRICULADO = "CURSANDO";
  private static final String REP_FALTA = "REPROV. POR FALTA";
  private static final String TRANCADO = "CANCELADO";
  private static final String PROVA_FINAL = "PROVA FINAL";

  public IFPBImporter(ImporterCallback callback) {
    super(ImporterType.IFPB, callback);
  }

  /**
   * Ignores the Context and runs the same import as the three-argument overload.
   */
  @Override
  public List<Disciplina> importDisciplinas(Context context, String matricula, String senha,
      String vinculo) throws ImporterException {
    return importDisciplinas(matricula, senha, vinculo);
  }

  @Override
  public List<Disciplina> importDisciplinas(String matricula, String senha, String vinculo)
      throws ImporterException {
    List<Disciplina> disciplinas = new ArrayList<>();

    reportProgress("Acessando a página...");
    try {
      OkHttpClient client = new OkHttpClient.Builder()
          .socketFactory(new MySocketFactory())
          .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
          .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
          .cookieJar(new CookieJar() {
            // One session's cookies, shared by every request this client makes, so the login
            // cookies reach the history and schedule pages. A cookie set again replaces the old
            // one.
            private final Set<Cookie> cookieStore = new HashSet<>();

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
              saveCookies(cookieStore, cookies);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
              return new ArrayList<>(cookieStore);
            }
          })
          .build();


      // The front page is loaded first so its hidden form fields can be read, and its cookies land
      // in the jar before the login post.
      Response response = client.newCall(
          new Request.Builder().url(URL_BASE)
              .get()
              .build()).execute();
      // string() reads the whole body, and close() then releases the response before the client
      // makes its next call.
      Document doc = Jsoup.parse(response.body().string());
      response.body().close();

      // Every hidden input is copied into the login form under its own name, so the post carries
      // the values the page issued alongside the user name and password.
      Elements elements = doc.select("input[type=hidden]");
      {
        reportProgress("Tentando fazer login...");
        FormBody.Builder builder = new FormBody.Builder()
            .add(USUARIO, matricula)
            .add(SENHA, senha);

        if (elements != null && !elements.isEmpty()) {
          for (Element element : elements) {
            builder.add(element.attr("name"), element.val());
          }
        }

        FormBody body = builder.build();

        response = client.newCall(new Request.Builder().url(URL_LOGIN).post(body).build())
            .execute();
        doc = Jsoup.parse(response.body().string());
        response.body().close();

        // A p.errornote on the page returned by the login post marks rejected credentials; without
        // one the code goes on as if logged in.
        elements = doc.select("p.errornote");
        if (elements != null && !elements.isEmpty()) {
          throw new AuthenticationImporterException();
        }
      }

      reportProgress("Acessando histórico escolar...");
      // Processando
      response = client
          .newCall(new Request.Builder().url(String.format(URL_HISTORICO, matricula)).get().build())
          .execute();
      doc = Jsoup.parse(response.body().string());
      response.body().close();
      reportProgress("Obtendo disciplinas...");

      // If the page has no history block, first() returns null and the chained call throws
      // NullPointerException, which the catch below turns into the site-problem message. Rows are
      // read by fixed column positions: 0 semester, 3 details, 4 name, 5 hours, 6 average, 8
      // status.
      Elements trs = doc.select("div[data-tab=historico] > div").first().select("table > tbody > tr");
      for (Element tr : trs) {
        elements = tr.children();
        // A semester like 2019/2 becomes 2019.2; rows whose semester cell is just a dash are
        // skipped.
        String semestre = elements.get(0).text().replace("/", ".");
        if (semestre.equals("-")) {
          continue;
        }

        Disciplina disciplina = new Disciplina();

        String nome = elements.get(4).text().trim();
        // Details holds this cell's text until extractHorarios looks subjects up by it and
        // overwrites it with the schedule.
        String detalhes = elements.get(3).text().trim();
        // A non-numeric hours cell throws NumberFormatException, which aborts the whole import
        // through the generic catch. The same value sets credits and picks how many tests and
        // absences the subject gets.
        int ch = Integer.parseInt(elements.get(5).text().trim());
        disciplina.setCreditos(ch);
        disciplina.setQuantidadeProvas(calcularQtdeProvas(ch));
        disciplina.setQuantidadeFaltas(calcularQtdeFaltas(ch));
        disciplina.setNome(nome);
        disciplina.setDetails(detalhes);
        disciplina.setSemestre(semestre);

        try {
          // Divided by ten, so a cell of 85 gives 8.5; a blank or non-numeric cell leaves the
          // average unset.
          double mediaFinal = Double.parseDouble(elements.get(6).text()
              .trim()) / 10.0;
          disciplina.setMediaFinal(mediaFinal);
        } catch (NumberFormatException e) {
          // Média ainda não lançada
        }

        String status = elements.get(8).text().toUpperCase();
        // A status not listed here leaves the Disciplina without a status.
        switch (status) {
          case APROVADO:
          case DISPENSA:
            disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_APROVADO);
            break;
          case MATRICULADO:
          case PROVA_FINAL:
            disciplina.setStatus(Disciplina.Status.FALTANDO_NOTA);
            // -1.0 replaces any average parsed above, so these two statuses never keep a parsed
            // value.
            disciplina.setMediaFinal(-1.0);
            break;
          case REPROVADO:
            disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_REPROVADO);
            break;
          case TRANCADO:
            disciplina.setStatus(Disciplina.Status.TRANCADA);
            break;
          case REP_FALTA:
            disciplina.setStatus(Disciplina.Status.REPROVADO_POR_FALTA);
            break;
        }

        disciplinas.add(disciplina);
      }

      // Runs only after every history row is parsed; it swallows its own errors, so a failed
      // schedule fetch still returns the subjects.
      extractHorarios(disciplinas, client);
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
   * Any exception, including a page with no table, is printed and ignored, so subjects not yet
   * reached keep their codes in details.
   */
  private void extractHorarios(List<Disciplina> disciplinas, OkHttpClient client) {
    try {
      reportProgress("Obtendo quadro de horários...");
      Response response = client.newCall(new Request.Builder().url(URL_HORARIOS).get().build())
          .execute();
      Document doc = Jsoup.parse(response.body().string());
      response.body().close();

      Element table = doc.select("table").first();
      Elements trs = table.select("tbody > tr");
      for (Element tr : trs) {
        Elements tds = tr.select("td");
        // The code is the first whitespace-separated word of the first cell; rows whose code
        // matches no parsed subject are skipped.
        String codigo = tds.get(0).text().split("\\s++")[0];
        String sala = tds.get(1).text().trim();
        String horariosCodificados = tds.get(2).text().trim();

        Disciplina disciplina = getDisciplina(disciplinas, codigo);
        if (disciplina != null) {
          sala = fixSala(sala);
          String horarios = converterHorarios(horariosCodificados, sala);
          disciplina.setDetails(horarios);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Joins the room's words, gluing digit-only words to the word before them and spacing the
   * others, so Lab 3 A gives Lab3 A.
   */
  private String fixSala(String sala) {
    StringBuilder builder = new StringBuilder();
    for (String s : sala.split("\\s++")) {
      if (TextUtils.isDigitsOnly(s)) {
        builder.append(s);
      } else {
        builder.append(" ").append(s);
      }
    }

    return builder.toString().trim();
  }

  /**
   * Turns a schedule code into lines of day, start and end time, and room. Each group is day
   * digits, a shift letter and lesson digits; state 0 reads the day, 1 the shift, 2 the lessons.
   * Tracing 2M12 4T34: day 2, shift M, lessons 1 to 2 give 07:00 08:40, the space is skipped, then
   * day 4, shift T, lessons 3 to 4 give 14:40 16:40. In 24M12 both days get the same M12 line.
   */
  private String converterHorarios(String horariosCodificados, String sala) {
    // An empty code returns the room alone, which may be null.
    if (TextUtils.isEmpty(horariosCodificados)){
      return sala;
    } else if(sala == null){
      sala = "";
    }

    // Every 8 in the code, day or lesson digit alike, is read as 1.
    horariosCodificados = horariosCodificados.replaceAll("8", "1");
    try {
      StringBuilder builder = new StringBuilder();

      int estado = 0;
      // i aponta para o dia atual; j percorre turno e aulas
      int i = 0;
      int j = 0;
      String turno = null;
      String inicio = null;
      String fim;
      while (i < horariosCodificados.length()) {
        switch (estado) {
          case 0:
            String dayId = String.valueOf(horariosCodificados.charAt(i));
            if (!TextUtils.isDigitsOnly(dayId)) {
              // A non-digit at i means the last group is done: i jumps to where the lesson scan
              // stopped and j moves one past it, skipping separators one character at a time.
              i = j++;
              continue;
            }

            ++i;
            // Only the first digit of a run is taken as the day; j then skips the remaining day
            // digits so the shift letter comes next, while i stays on the following day digit for
            // a later pass.
            builder.append(Horario.Day.convert(dayId));
            j = i;
            while (j < horariosCodificados.length()) {
              String caractere = String.valueOf(horariosCodificados.charAt(j));
              if (!TextUtils.isDigitsOnly(caractere)) {
                break;
              }
              j++;
            }

            estado = 1;
            break;
          case 1:
            // Reading past the end here throws StringIndexOutOfBoundsException, which ends in the
            // fallback below.
            turno = String.valueOf(horariosCodificados.charAt(j++));
            estado = 2;
            break;
          case 2:
            inicio = String.valueOf(horariosCodificados.charAt(j++));
            while (j < horariosCodificados.length()) {
              String caractere = String.valueOf(horariosCodificados.charAt(j));
              if (!TextUtils.isDigitsOnly(caractere)) {
                break;
              }

              ++j;
            }

            // The end lesson is the last digit of the run, so 1234 spans lessons 1 to 4, and a
            // single digit gives the same start and end.
            fim = String.valueOf(horariosCodificados.charAt(j - 1));
            builder.append(" ").append(extractHorario(turno, inicio, fim)).append(" ")
                .append(sala);
            // Another day follows: the code goes on, or i is on a day digit that shares this group.
            if (j < horariosCodificados.length()
                || TextUtils.isDigitsOnly(String.valueOf(horariosCodificados.charAt(i)))) {
              builder.append("\n");
            }
            estado = 0;
            break;
        }
      }

      return builder.toString();
    } catch (Exception e) {
      Crashlytics.setString("Universidade", getType().toString());
      Crashlytics.setString("Sala", sala);
      Crashlytics.setString("Horário", horariosCodificados);
      Crashlytics.logException(e);

      return "Sala: " + sala + " Horário: " + horariosCodificados;
    }
  }

  /**
   * Picks the time table by shift letter M, T or N; any other letter yields an empty string, and a
   * digit outside a table's range adds nothing for that end.
   */
  private String extractHorario(String turno, String inicio, String fim) {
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
   * Lesson 3 ends at 09:30 and lesson 4 starts at 09:50, so a span of 3 to 4 gives 08:40 10:40
   * across that gap.
   */
  private void extractManha(StringBuilder builder, String inicio, String fim) {
    switch (inicio) {
      case "1":
        builder.append("07:00 ");
        break;
      case "2":
        builder.append("07:50 ");
        break;
      case "3":
        builder.append("08:40 ");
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
        builder.append("07:50");
        break;
      case "2":
        builder.append("08:40");
        break;
      case "3":
        builder.append("09:30");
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
   * Same shape as the morning table, six hours later: start 1 is 13:00 and end 6 is 18:20.
   */
  private void extractTarde(StringBuilder builder, String inicio, String fim) {
    switch (inicio) {
      case "1":
        builder.append("13:00 ");
        break;
      case "2":
        builder.append("13:50 ");
        break;
      case "3":
        builder.append("14:40 ");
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
        builder.append("13:50");
        break;
      case "2":
        builder.append("14:40");
        break;
      case "3":
        builder.append("15:30");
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
   * Five lessons with no gap, so 5 to 5 gives 21:40 22:30, and a 6 adds nothing.
   */
  private void extractNoite(StringBuilder builder, String inicio, String fim) {
    switch (inicio) {
      case "1":
        builder.append("18:20 ");
        break;
      case "2":
        builder.append("19:10 ");
        break;
      case "3":
        builder.append("20:00 ");
        break;
      case "4":
        builder.append("20:50 ");
        break;
      case "5":
        builder.append("21:40 ");
        break;
    }

    switch (fim) {
      case "1":
        builder.append("19:10");
        break;
      case "2":
        builder.append("20:00");
        break;
      case "3":
        builder.append("20:50");
        break;
      case "4":
        builder.append("21:40");
        break;
      case "5":
        builder.append("22:30");
        break;
    }
  }

  /**
   * Returns the first subject whose details equal the code, or null. Because a match overwrites
   * details with schedule text, a second timetable row with the same code no longer finds that
   * subject.
   */
  private Disciplina getDisciplina(List<Disciplina> disciplinas, String codigo) {
    for (Disciplina disciplina : disciplinas) {
      if (disciplina.getDetails().equals(codigo)) {
        return disciplina;
      }
    }

    return null;
  }

  /**
   * Allowed absences from the hours: 67 gives 20, 50 gives 15, any other value 10.
   */
  private int calcularQtdeFaltas(int ch) {
    switch (ch) {
      case 67:
        return 20;
      case 50:
        return 15;
      default:
        return 10;
    }
  }

  /**
   * Number of tests: 3 for 67 or 50 hours, otherwise 2.
   */
  private int calcularQtdeProvas(int ch) {
    switch (ch) {
      case 67:
      case 50:
        return 3;
      default:
        return 2;
    }
  }
}
