/*
 * Imports a student's courses from a university self-service site with Jsoup: it posts the login
 * form, keeps that response's cookies, follows the menu link to the academic history, and then, if
 * present, the individual timetable. The history arrives as one block of text; the part after the
 * second separator line is split into whitespace tokens and read by a seven-state field cycle
 * (code, name, credits, hours, period, grade, status) that builds one Disciplina per record. A
 * parallel list keeps each course's code at the same index as the course, and findDisciplina uses
 * it to attach timetable details to the latest matching course. Network and parsing failures
 * become ImporterException with user-facing messages.
 */
package br.com.melrera.minhasnotas.importer.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import br.com.melrera.minhasnotas.importer.Importer;
import br.com.melrera.minhasnotas.importer.ImporterType;
import br.com.melrera.minhasnotas.importer.exception.AuthenticationImporterException;
import br.com.melrera.minhasnotas.importer.exception.ImporterException;
import br.com.melrera.minhasnotas.persistence.entities.Disciplina;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UFPBImporter extends Importer {

  private final String URL_BASE = "https://www.ufpb.br/AutoServico/";
  private final String URL_LOGIN = URL_BASE + "AuthDiscente";
  private final String MATRICULA = "matricula", SENHA = "senha";
  /**
   * Column labels of the timetable grid by column index, filled once in the static block below.
   */
  private static Map<Integer, String> camposHorario = new HashMap<>();
  /**
   * Parser states in the order fields appear in each history record; nextField cycles through them
   * modulo 7. CODIGO also indexes the code column of the timetable grid.
   */
  private final int CODIGO = 0;
  private final int NOME_DISCIPLINA = 1;
  private final int CR = 2;
  private final int CH = 3;
  private final int PERIODO = 4;
  private final int MEDIA = 5;
  private final int SITUACAO = 6;
  /**
   * Status texts compared against the space-joined words of a record's status field.
   */
  private final String REP_FALTA = "REP.FALTA";
  private final String TRANCADO = "TRANCADO";
  private final String DISPENSA = "DISPENSA";
  private final String APROVADO = "APROVADO";
  private final String REPROVADO = "REPROVADO";
  private final String ERRO_AUTENTICACAO = "ERRO NA AUTENTICAÇÃO";

  static {
    camposHorario.put(0, "Código");
    camposHorario.put(1, "Turma");
    camposHorario.put(2, "Nome");
    camposHorario.put(3, "Horário");
    camposHorario.put(4, "Carga Horária");
    camposHorario.put(5, "Créditos");
    camposHorario.put(6, "Professor");
  }

  public UFPBImporter(ImporterCallback callback) {
    super(ImporterType.UFPB, callback);
  }

  @Override
  public List<Disciplina> importDisciplinas(String usuario,
      String senha,
      String vinculo)
      throws ImporterException {
    List<Disciplina> disciplinas = new ArrayList<>();
    // Holds one code per record started, at the same index as its course in disciplinas, which
    // findDisciplina relies on to map codes to courses.
    List<String> codigos = new ArrayList<>();
    reportProgress("Tentando fazer login...");
    try {
      Connection.Response response = Jsoup.connect(URL_LOGIN)
          .data(MATRICULA, usuario)
          .data(SENHA, senha)
          .method(Connection.Method.POST)
          .execute();
      // Only the login response's cookies are kept; they are reused for both later requests.
      Map<String, String> cookies = response.cookies();
      Document page = response.parse();
      String head = page.head().text();
      // A wrong login is recognised only by this text in the page head.
      if (head.contains(ERRO_AUTENTICACAO)) {
        throw new AuthenticationImporterException();
      }

      // The menu link holds the target path in its act attribute and one form field as name:value
      // in opt, e.g. opt "a:b" sends a=b. If the link is missing, first() gives null and the
      // NullPointerException handler reports a site error.
      Element link = page.select("a[title=Histórico Escolar]").first();
      String act = link.attr("act");
      String[] opt = link.attr("opt").split(":");
      reportProgress("Obtendo histórico...");
      String historico = Jsoup.connect(URL_BASE + act)
          .cookies(cookies)
          .data(opt[0], opt[1])
          .get()
          .select(".historico").first().text();
      // The text is cut at separator lines and index 2, the part after the second separator, holds
      // the course records; fewer than two separators makes this index fail.
      historico = historico.split("=============================================================================")[2];
      String[] campos = historico.split("\\s++");

      StringBuilder builder = new StringBuilder();
      int campoAtual = 0, size = campos.length;
      Disciplina disciplina = null;
      // Token 0 is skipped. campoAtual holds which field the current token belongs to.
      for (int i = 1; i < size; i++) {
        String campo = campos[i];
        switch (campoAtual) {
          case CODIGO:
            disciplina = new Disciplina();
            // The code is kept as its original text in codigos so it matches timetable cells
            // exactly; the parsed int is only logged.
            int codigo = Integer.parseInt(campo);
            codigos.add(campo);
            Log.d("historico", "Codigo: " + codigo);
            campoAtual = nextField(campoAtual);
            builder = new StringBuilder();
            break;

          case NOME_DISCIPLINA:
            // Name words are collected until a lookahead finds three digit tokens: credits, hours
            // of two or more digits, and a four-digit year. For tokens "CALCULO I 4 60 2015 1 8,5
            // APROVADO", the check succeeds at "4", so the name is "CALCULO I". A numeric word
            // inside a name stays in the name unless that pattern follows it.
            if (TextUtils.isDigitsOnly(campo)
                && i + 2 < size
                && TextUtils.isDigitsOnly(campos[i + 1]) && campos[i + 1].length() > 1
                && TextUtils.isDigitsOnly(campos[i + 2]) && campos[i + 2].length() == 4) {
              disciplina.setNome(builder.toString());
              Log.d("historico", "Nome: " + builder.toString());
              builder = new StringBuilder();
              campoAtual = nextField(campoAtual);
              // o campo atual é o CR e será lido na próxima iteração
              i--;
              break;
            }
            builder.append((builder.length() == 0 ? "" : " ") + campo);
            break;

          case CR:
            int cr = Integer.parseInt(campo);
            Log.d("historico", "CR: " + cr);
            disciplina.setCreditos(cr);
            // Grade and absence counts depend on credits, e.g. 4 credits gives 3 grades and 5
            // absences.
            disciplina.setQuantidadeProvas(calculateQtdeNotas(cr));
            disciplina.setQuantidadeFaltas(calculateQtdeFaltas(cr));
            campoAtual = nextField(campoAtual);
            break;

          case CH:
            Log.d("historico", "CH: " + campo);
            campoAtual = nextField(campoAtual);
            break;

          // The period spans two tokens joined with a dot, e.g. "2015" then "1" gives the semester
          // "2015.1".
          case PERIODO:
            if (builder.length() == 0) {
              builder.append(campo);
              break;
            } else {
              builder.append("." + campo);
              disciplina.setSemestre(builder.toString());
              Log.d("historico", "SEMESTRE: " + builder.toString());
              builder = new StringBuilder();
              campoAtual = nextField(campoAtual);
            }
            break;

          case MEDIA:
            double media = 0;
            // A grade that fails to parse leaves the final grade unset, but the parser still moves
            // on to the status field.
            try {
              media = Double.parseDouble(campo.replace(",", "."));
              disciplina.setMediaFinal(media);
              Log.d("historico", "MEDIA: " + campo);
            } catch (NumberFormatException e) {
            }
            campoAtual = nextField(campoAtual);
            break;

          case SITUACAO:
            // Status words are gathered until a digits-only token, which is taken as the next
            // record's code, or until the last token, e.g. "REP.FALTA 1234" ends at "1234".
            if (!TextUtils.isDigitsOnly(campo) && i != size - 1) {
              builder.append((builder.length() == 0 ? "" : " ") + campo);
              break;
            }
            if (i == size - 1) {
              builder.append((builder.length() == 0 ? "" : " ") + campo);
            } else {
              // o campo atual é o código da próxima disciplina
              i--;
            }
            // Unrecognised status text leaves the status unset; REP.FALTA also forces the final
            // grade to 0.0.
            switch (builder.toString()) {
              case REP_FALTA:
                disciplina.setStatus(Disciplina.Status.REPROVADO_POR_FALTA);
                disciplina.setMediaFinal(0.0);
                break;
              case TRANCADO:
                disciplina.setStatus(Disciplina.Status.TRANCADA);
                break;
              case DISPENSA:
              case APROVADO:
                disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_APROVADO);
                break;
              case REPROVADO:
                disciplina.setStatus(Disciplina.Status.APENAS_MEDIA_REPROVADO);
                break;
            }
            Log.d("historico", "Situação: " + builder.toString());
            builder = new StringBuilder();
            // Wraps 6 back to 0, so the re-read token is parsed as the next code.
            campoAtual = nextField(campoAtual);
            // A course is added only here, so a record cut short before its status is never added.
            disciplinas.add(disciplina);
            break;
        }
      }

      // Zero parsed courses ends the import with an error, even though the login succeeded.
      if (disciplinas.isEmpty()) {
        throw new ImporterException("Você não possui histórico acadêmico");
      }

      // The timetable step is optional: without this link, the courses are returned without
      // details.
      link = page.select("a[title=Horário Individual]").first();
      if (link != null) {
        act = link.attr("act");
        opt = link.attr("opt").split(":");
        reportProgress("Obtendo detalhes das disciplinas...");
        page = Jsoup.connect(URL_BASE + act)
            .cookies(cookies)
            .data(opt[0], opt[1])
            .get();
        Element gridSource = page.select("table[id=gridSource]").first();
        if (gridSource != null) {
          Elements rows = gridSource.select("tr");
          // Row 0 is the header; cells 0, 1, 3 and 6 hold the code, class, schedule and teacher,
          // matching camposHorario.
          for (int i = 1, numLinhas = rows.size(); i < numLinhas; i++) {
            Elements cells = rows.get(i).children();
            // A code matching no course (one not in the history yet) gives null and no details.
            Disciplina disciplinaAtual = findDisciplina(disciplinas,
                codigos,
                cells.get(CODIGO).text());
            final String detalhesDisciplina = "Turma: " + cells.get(1).text()
                + "\nHorário: " + cells.get(3).text()
                + "\nProfessor: " + cells.get(6).text();
            if (disciplinaAtual != null) {
              disciplinaAtual.setDetails(detalhesDisciplina);
            }
          }
        }
      }
      return disciplinas;
    } catch (SocketTimeoutException e) {
      e.printStackTrace();
      throw new ImporterException("Não foi possível buscar os dados. Tente novamente. Isso pode acontecer caso você esteja utilizando o 3G ou " +
          "se sua Wifi estiver lenta");
    } catch (UnknownHostException e) {
      e.printStackTrace();
      throw new ImporterException("Não foi possível acessar o site da Universidade. Você está conectado a internet?");
    } catch (SSLHandshakeException e) {
      e.printStackTrace();
      throw new ImporterException("Não foi possível acessar o site. Tente novamente");
    } catch (NullPointerException e) {
      e.printStackTrace();
      throw new ImporterException("Não foi possível acessar o site. Ele está normal? Espere um momento e tente novamente");
    } catch (IOException e) {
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
   * Gathers every course whose code equals codigo through the parallel lists, then keeps the one
   * with the greatest semester by string comparison, e.g. "2014.2" against "2015.1" picks
   * "2015.1". On equal semesters the earlier course is kept, and null is returned when no code
   * matches.
   */
  private Disciplina findDisciplina(List<Disciplina> disciplinas, List<String> codigos, String codigo) {
    Log.d(getClass().getSimpleName(), "findDisciplina disciplinas size " + disciplinas.size() + " codigos size " + codigos.size());
    Log.d(getClass().getSimpleName(), "findDisciplina " + codigo);
    List<Disciplina> disciplinasPossiveis = new ArrayList<>();
    for (int i = 0, size = codigos.size(); i < size; i++) {
      if (codigos.get(i).equals(codigo)) {
        disciplinasPossiveis.add(disciplinas.get(i));
        Log.d(getClass().getSimpleName(), "findDisciplina add " + disciplinas.get(i));
      }
    }
    Disciplina disciplina = null;
    for (int i = 0; i < disciplinasPossiveis.size(); i++) {
      Disciplina d = disciplinasPossiveis.get(i);
      if (disciplina == null || d.getSemestre().compareTo(disciplina.getSemestre()) > 0) {
        disciplina = d;
      }
    }
    Log.d(getClass().getSimpleName(), "disciplina encontrada: " + disciplina);
    return disciplina;
  }

  /**
   * Cycles through 0 to 6, so the state after SITUACAO is CODIGO again.
   */
  private int nextField(int campoAtual) {
    return (campoAtual + 1) % 7;
  }

  /**
   * Absence limit by credits, e.g. 4 gives 5; 0, negative values and anything above 6 fall to the
   * default of 3.
   */
  private int calculateQtdeFaltas(int cr) {
    switch (cr) {
      case 1:
      case 2:
      case 3:
        return 4;
      case 4:
        return 5;
      case 5:
      case 6:
        return 6;
      default:
        return 3;
    }
  }

  /**
   * Number of grades by credits, e.g. 5 or 6 gives 4; values outside 1 to 6 fall to the default of
   * 1.
   */
  private int calculateQtdeNotas(int cr) {
    switch (cr) {
      case 1:
      case 2:
      case 3:
        return 2;
      case 4:
        return 3;
      case 5:
      case 6:
        return 4;
      default:
        return 1;
    }
  }
}
