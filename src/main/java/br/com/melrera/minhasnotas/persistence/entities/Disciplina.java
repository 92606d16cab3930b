/*
 * Models a course in the grade tracker: it stores the settings for computing an average, its list
 * of grades and a status, and turns these into averages, status changes and Portuguese summary and
 * share texts. Its averages come from one of three formulas, chosen by hasPeso and then
 * ignorarNotaBaixa. The same flags choose the matching "how much is still needed" formula, and the
 * thresholds are read from PrefUtils. updateQtdeNotas is the usual entry point after the grades
 * change: it recounts normal grades and then runs calcularMediaParcial followed by
 * calcularMediaFinal. Those two methods update mediaParcial, mediaFinal and status, and the text
 * builders read those fields.
 */
package br.com.melrera.minhasnotas.persistence.entities;

import android.content.Intent;
import android.text.TextUtils;

import br.com.melrera.minhasnotas.util.FormatUtils;
import br.com.melrera.minhasnotas.util.PrefUtils;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Disciplina extends Entity {

    /**
     * Course outcome; toString gives the label shown to the user. APROVADO, APROVADO_FINAL and
     * APENAS_MEDIA_APROVADO all show "Aprovado", so labels cannot be mapped back to a single
     * constant.
     */
    public enum Status {
        APROVADO("Aprovado"),
        APROVADO_FINAL("Aprovado"),
        REPROVADO("Reprovado"),
        REPROVADO_POR_FALTA("Reprovado por Falta"),
        FINAL("Na Final"),
        FALTANDO_NOTA("Faltando Nota"),
        APENAS_MEDIA_APROVADO("Aprovado"),
        APENAS_MEDIA_REPROVADO("Reprovado"),
        TRANCADA("Trancada");

        private String desc;

        Status(String desc) {
            this.desc = desc;
        }

        @Override
        public String toString() {
            return desc;
        }

        /**
         * Lists the statuses offered for manual selection: the two APENAS_MEDIA states, failing by
         * absence, locked, and missing grade. The order here is the spinner order that
         * getPositionToSpinner relies on.
         */
        public static Status[] getStatusToSpinner() {
            return new Status[]{APENAS_MEDIA_APROVADO, APENAS_MEDIA_REPROVADO, REPROVADO_POR_FALTA, TRANCADA, FALTANDO_NOTA};
        }

        /**
         * Returns the status's index in getStatusToSpinner. A status not in that list, such as
         * APROVADO, falls back to 0, which selects APENAS_MEDIA_APROVADO.
         */
        public static int getPositionToSpinner(Status status) {
            Status[] statuses = getStatusToSpinner();
            int position = 0;
            for (int i = 0; i < statuses.length; i++) {
                if (statuses[i].equals(status)) {
                    position = i;
                    break;
                }
            }
            return position;
        }
    }

    @Expose
    String nome;
    @Expose
    Date dataCriacao;
    @Expose
    int quantidadeProvas;
    @Expose
    boolean hasPeso;
    @Expose
    boolean ignorarNotaBaixa;
    /**
     * Total weight of the normal grades when hasPeso is set. The weighted average divides by this
     * value, so with the default 100 the weights act as percentages.
     */
    @Expose
    int somaPesos = 100;
    @Expose
    double mediaParcial;
    /**
     * Stays -1 until a definitive outcome is computed; calcularMediaParcial resets it to -1
     * whenever the result is FINAL or FALTANDO_NOTA.
     */
    @Expose
    double mediaFinal = -1;
    @Expose
    int creditos;
    @Expose
    String semestre;
    @Expose
    long id_semestre;
    @Expose
    List<Nota> notas;
    List<Event> events;
    @Expose
    Status status = Status.FALTANDO_NOTA;
    /**
     * Cached count of normal grades. It is kept by updateQtdeNotas and compared with
     * quantidadeProvas to decide whether a course is complete.
     */
    @Expose
    int quantidadeNotasExistentes;
    @Expose
    String details;
    @Expose
    int quantidadeFaltas;

    public Disciplina() {
    }

    public Disciplina(Long id, String nome, Date dataCriacao, int quantidadeProvas, boolean hasPeso, boolean ignorarNotaBaixa, int somaPesos, double mediaParcial, double mediaFinal, int creditos, String semestre, long id_semestre, List<Nota> notas, Status status, int quantidadeNotasExistentes, String details, int quantidadeFaltas, long timestamp, Long myid, boolean excluido) {
        super(id, timestamp, myid, excluido);
        this.nome = nome;
        this.dataCriacao = dataCriacao;
        this.quantidadeProvas = quantidadeProvas;
        this.hasPeso = hasPeso;
        this.ignorarNotaBaixa = ignorarNotaBaixa;
        this.somaPesos = somaPesos;
        this.mediaParcial = mediaParcial;
        this.mediaFinal = mediaFinal;
        this.creditos = creditos;
        this.semestre = semestre;
        this.id_semestre = id_semestre;
        this.notas = notas;
        this.status = status;
        this.quantidadeNotasExistentes = quantidadeNotasExistentes;
        this.details = details;
        this.quantidadeFaltas = quantidadeFaltas;
    }


    /**
     * Recomputes the partial average and derives status from it. It stores the unrounded value in
     * mediaParcial but returns the rounded one. In the two APENAS_MEDIA states the average was
     * entered by hand, so it returns mediaFinal and changes nothing. Call it before
     * calcularMediaFinal, which reads mediaParcial.
     */
    public double calcularMediaParcial() {

        if (status == Status.APENAS_MEDIA_APROVADO || status == Status.APENAS_MEDIA_REPROVADO) {
            return mediaFinal;
        }

        double media;

        media = calcularMediaParcialSemArredondar();
        mediaParcial = media;
        media = FormatUtils.roundDecimal(media, true);

        // Once every exam has a grade, the rounded average is compared with the thresholds. Below
        // failingAverage gives REPROVADO, below passingAverage gives FINAL and anything else gives
        // APROVADO. Only REPROVADO and APROVADO set mediaFinal; FINAL waits for the final exam.
        mediaFinal = -1;
        //atualiza qual Status da Disciplina
        if (quantidadeNotasExistentes == quantidadeProvas) {
            if (media < PrefUtils.failingAverage) {
                status = Status.REPROVADO;
                mediaFinal = media;
            } else if (media < PrefUtils.passingAverage) {
                status = Status.FINAL;
            } else {
                status = Status.APROVADO;
                mediaFinal = media;
            }
        } else {
            status = Status.FALTANDO_NOTA;
        }

        return media;
    }

    /**
     * hasPeso is checked first, so ignorarNotaBaixa has no effect on a weighted course.
     */
    private double calcularMediaParcialSemArredondar() {
        double media;
        if (hasPeso) {
            media = calcularMediaParcialComPeso();
        } else if (ignorarNotaBaixa) {
            media = calcularMediaParcialComIgnorarBaixa();
        } else {
            media = calcularMediaParcialNormal();
        }
        return media;
    }

    /**
     * Divides by quantidadeProvas rather than by the number of grades, so missing grades count as
     * zero. For example, grades 6, 7 and 8 with four exams give 21 / 4 = 5.25.
     */
    private double calcularMediaParcialNormal() {
        double soma = 0;

        for (Nota nota : getNotasNormais()) {
            soma += nota.getValor();
        }

        return soma / quantidadeProvas;
    }

    /**
     * Scales each grade to 0–10 by valor / valorMax and multiplies it by its weight. A grade of 8
     * out of 10 with weight 40 adds 320, and dividing by somaPesos 100 gives 3.2 toward the
     * average.
     */
    private double calcularMediaParcialComPeso() {
        double soma = 0;
        double valor;

        for (Nota nota : getNotasNormais()) {
            valor = (nota.getValor() / nota.getValorMax()) * 10 * nota.getPeso();
            soma += valor;
        }

        return soma / somaPesos;
    }

    /**
     * The lowest grade is removed only once all normal grades exist. The divisor is always
     * quantidadeProvas - 1, so a course with one exam divides by zero.
     */
    private double calcularMediaParcialComIgnorarBaixa() {
        double soma = 0;
        double menor = Double.MAX_VALUE;

        for (Nota nota : getNotasNormais()) {
            if (nota.getValor() < menor) {
                menor = nota.getValor();
            }
            soma += nota.getValor();
        }
        // retira a menor nota quando todas as notas normais já existem
        if (getNotasNormais().size() == quantidadeProvas) {
            soma -= menor;
        }
        return soma / (quantidadeProvas - 1);
    }

    /**
     * Combines the partial average with the final-exam grade, using that grade's weight out of 10.
     * It overwrites status whenever a final grade exists and returns early without one. For
     * example, mediaParcial 5 with a final of 6 at weight 4 gives (5·6 + 6·4) / 10 = 5.4.
     */
    public void calcularMediaFinal() {
        if (status == Status.APENAS_MEDIA_APROVADO || status == Status.APENAS_MEDIA_REPROVADO) {
            return;
        }

        Nota nota = getNotaFinal();
        if (nota == null) {
            return;
        }

        // restoPeso is what remains of the weight scale of 10 for the partial average; a final
        // weight above 10 makes it negative.
        int restoPeso = 10 - nota.getPeso();
        double media = (mediaParcial * restoPeso + nota.getValor() * nota.getPeso()) / 10;
        media = FormatUtils.roundDecimal(media, true);

        mediaFinal = media;
        if (media < PrefUtils.finalExamPassingAverage) {
            status = Status.REPROVADO;
        } else {
            status = Status.APROVADO_FINAL;
        }
    }

    /**
     * Adds up the weights of the normal grades only; the final grade's weight is not included.
     */
    public int somarPesosDasNotas() {
        int soma = 0;
        for (Nota nota : getNotasNormais()) {
            soma += nota.getPeso();
        }
        return soma;
    }

    /**
     * Builds schedule entries from the free-text details. Each line is tested separately, and only
     * lines that Horario.containsDay accepts are parsed. A null or empty details value gives an
     * empty list.
     */
    public List<Horario> extractHorarios() {
        List<Horario> horarios = new ArrayList<>();

        if (TextUtils.isEmpty(details)) {
            return horarios;
        }

        String[] infos = this.details.split("\n");

        for (String linha : infos) {
            if (Horario.containsDay(linha)) {
                horarios.addAll(Horario.extract(linha));
            }
        }

        // Every entry is linked to this course through myid and copies its name, initials and
        // semester.
        for (Horario horario : horarios) {
            horario.setFkDisciplina(myid);
            horario.setDescription(nome);
            horario.setSigla(FormatUtils.getInitials(nome));
            horario.setSemestre(semestre);
        }

        return horarios;
    }

    /**
     * Builds the on-screen summary for the current status. It reads mediaFinal or mediaParcial as
     * left by the last calculation, so it shows stale values if the calculations have not run.
     */
    public String getResumo() {
        switch (status) {
            case APROVADO:
            case APENAS_MEDIA_APROVADO:
                return "Parabéns! Você foi aprovado nesta Disciplina com média final de " + FormatUtils.formatDecimal(mediaFinal, true);
            case APROVADO_FINAL:
                return "Parabéns! Você foi aprovado na final com média de " + FormatUtils.formatDecimal(mediaFinal, true);
            case REPROVADO:
            case APENAS_MEDIA_REPROVADO:
                return "Você foi reprovado! Sua média final foi " + FormatUtils.formatDecimal(mediaFinal, true);
            case REPROVADO_POR_FALTA:
                return "Você foi reprovado por falta! Sua média final foi " + FormatUtils.formatDecimal(mediaFinal, true);
            case FINAL:
                return "Você está na final! Sua média parcial foi " + FormatUtils.formatDecimal(mediaParcial, true) + " e você precisa tirar " + FormatUtils.formatDecimal(quantoPrecisaNaFinal(), true) + " para passar";
            case FALTANDO_NOTA:
                return getResumoFaltandoNota();
            case TRANCADA:
                return "Essa Disciplina foi trancada";
            default:
                return "";
        }
    }

    /**
     * Explains what is still needed while grades are missing. Specific advice is given only with
     * one exam left, or with two left when the lowest grade is dropped. In that second case quanto
     * is a sum for two exams, so above 20 is unreachable and above 10 needs both exams.
     */
    private String getResumoFaltandoNota() {
        String resumo;
        int provasRestantes = quantidadeProvas - quantidadeNotasExistentes;
        double quanto = quantoPrecisaParaPassar();
        if (provasRestantes == 1) {
            if (quanto > 10) {
                resumo = "Ainda resta 1 prova, mas mesmo se tirar 10 você não passa por média";
            } else if (mediaParcial >= PrefUtils.passingAverage) {
                resumo = "Resta 1 prova, mas você já está aprovado. Parabéns!";
            } else if (hasPeso) {
                resumo = "Resta 1 prova. Se você tirar " + FormatUtils.formatDecimal(quanto, true) + " em uma prova que vale 10, você passará por média";
            } else {
                resumo = "Resta 1 prova. Se você tirar " + FormatUtils.formatDecimal(quanto, true) + " você passará por média";
            }
        } else if (provasRestantes == 2 && ignorarNotaBaixa) {
            if (quanto > 20) {
                resumo = "Ainda restam 2 provas, mas mesmo se tirar 10 em ambas você não passa por média";
            } else if (quanto > 10) {
                resumo = "Restam 2 provas. Se a soma delas for " + FormatUtils.formatDecimal(quanto, true) + " você passará por média";
            } else {
                resumo = "Restam 2 provas, mas se você tirar " + FormatUtils.formatDecimal(quanto, true) + " em qualquer uma delas você passará por média";
            }
        } else {
            resumo = "Ainda restam " + provasRestantes + " provas";
        }

        return resumo;
    }

    /**
     * Builds the text placed in the share intent. TRANCADA and any status without its own case
     * produce an empty string.
     */
    public String getTextShare() {
        String texto;
        int provasRestantes = quantidadeProvas - quantidadeNotasExistentes;
        switch (status) {
            case APROVADO:
            case APENAS_MEDIA_APROVADO:
                texto = "Passei na disciplina de " + nome + "! Minha média final foi " + FormatUtils.formatDecimal(mediaFinal, true);
                break;
            case APROVADO_FINAL:
                texto = "Passei na final de " + nome + "! Minha média final foi " + FormatUtils.formatDecimal(mediaFinal, true);
                break;
            case REPROVADO:
            case APENAS_MEDIA_REPROVADO:
                texto = "Não deu dessa vez. Fui reprovado em " + nome + ". Minha média final foi " + FormatUtils.formatDecimal(mediaFinal, true);
                break;
            case REPROVADO_POR_FALTA:
                texto = "Reprovei por falta em " + nome;
                break;
            case FINAL:
                texto = "Estou na final de " + nome + ". Minha média parcial foi " + FormatUtils.formatDecimal(mediaParcial, true) + " e eu preciso tirar " + FormatUtils.formatDecimal(quantoPrecisaNaFinal(), true) + " para passar";
                break;
            case FALTANDO_NOTA:
                if (provasRestantes == 1) {
                    texto = "Ainda falta 1 nota para a disciplina de " + nome + " ser encerrada.";
                } else {
                    texto = "Ainda restam " + provasRestantes + " notas para a disciplina de " + nome + " ser encerrada.";
                }
                break;
            default:
                texto = "";
                break;
        }

        return texto;
    }

    /**
     * Returns the score still needed to reach passingAverage, using the formula that matches the
     * averaging mode, rounded by FormatUtils.
     */
    public double quantoPrecisaParaPassar() {
        double valor = hasPeso ? quantoPrecisaParaPassarComPeso() : ignorarNotaBaixa ? quantoPrecisaParaPassarComIgnorarBaixa() : quantoPrecisaParaPassarNormal();
        return FormatUtils.roundDecimal(valor, false);
    }

    /**
     * Solves the weighted average for the missing weight. For example, with somaPesos 100,
     * passingAverage 7 and recorded weights of 60 contributing 360, it gives (700 - 360) / 40 =
     * 8.5.
     */
    private double quantoPrecisaParaPassarComPeso() {
        double valor = 0;
        double soma = 0;
        int somaPesos = 0;
        for (Nota nota : getNotasNormais()) {
            soma += (nota.getValor() / nota.getValorMax()) * 10 * nota.getPeso();
            somaPesos += nota.getPeso();
        }

        // The local somaPesos shadows the field, and this.somaPesos is the configured total.
        double pesosRestantes = this.somaPesos - somaPesos;

        // With no weight left there is nothing to solve for, so it returns 0.
        if (pesosRestantes != 0) {
            valor = (PrefUtils.passingAverage * this.somaPesos - soma) / pesosRestantes;
        }
        return valor;
    }

    /**
     * Returns the sum of the remaining grades needed, with the lowest grade already dropped. If
     * the course is already passing it returns mediaParcial instead.
     */
    private double quantoPrecisaParaPassarComIgnorarBaixa() {
        if (mediaParcial >= PrefUtils.passingAverage) {
            return mediaParcial;
        }
        double soma = 0;
        double menor = Double.MAX_VALUE;
        int quantidadeNotas = 0;

        for (Nota nota : getNotasNormais()) {
            if (nota.getValor() < menor) {
                menor = nota.getValor();
            }
            soma += nota.getValor();
            quantidadeNotas++;
        }

        // The lowest recorded grade is dropped when one exam remains, or when two remain out of
        // more than three. For example, four exams, passingAverage 7 and grades 6 and 8 give a
        // target of 21, a sum of 14 - 6 = 8, and 13 needed.
        boolean podeSubtrairNotaBaixa = quantidadeNotas + 1 == quantidadeProvas ||
                (quantidadeNotas + 2 == quantidadeProvas && quantidadeProvas > 3);

        if (podeSubtrairNotaBaixa) {
            soma -= menor;
        }

        return (quantidadeProvas - 1) * PrefUtils.passingAverage - soma;
    }

    /**
     * mediaParcial already divides by every exam, so the gap times quantidadeProvas is the total
     * still needed. For example, (7 - 5.25) × 4 = 7.
     */
    private double quantoPrecisaParaPassarNormal() {
        return (PrefUtils.passingAverage - mediaParcial) * quantidadeProvas;
    }

    /**
     * Solves the calcularMediaFinal formula for the final-exam grade, using the weight configured
     * in PrefUtils rather than the final grade's own weight. For example, weight 4,
     * finalExamPassingAverage 5 and mediaParcial 5 give (50 - 30) / 4 = 5.
     */
    public double quantoPrecisaNaFinal() {
        int peso = PrefUtils.finalExamWeight;
        int restoPeso = 10 - peso;
        double valor;
        // Returns 0 for a zero weight so that the division below never runs.
        if (peso == 0) {
            return 0.0;
        }
        valor = (PrefUtils.finalExamPassingAverage * 10 - mediaParcial * restoPeso) / peso;
        return FormatUtils.roundDecimal(valor, false);
    }

    /**
     * Returns the normal grade that the average drops, or null when dropping is off or there are
     * no grades. On a tie the first grade in the list is kept.
     */
    public Nota getMenorNota() {

        if (!ignorarNotaBaixa) return null;

        Nota menor = null;

        for (Nota nota : getNotasNormais()) {
            if (menor == null || nota.getValor() < menor.getValor()) {
                menor = nota;
            }
        }

        return menor;
    }

    /**
     * Builds a new list on each call, filtered to NORMAL grades. A null notas gives an empty list.
     */
    public List<Nota> getNotasNormais() {
        List<Nota> notasNormais = new ArrayList<>();

        if (notas != null) {
            for (Nota nota : notas) {
                if (nota.getTipo() == Nota.Tipo.NORMAL) {
                    notasNormais.add(nota);
                }
            }
        }

        return notasNormais;
    }

    /**
     * Returns the first grade of type FINAL, or null.
     */
    public Nota getNotaFinal() {
        Nota notaFinal = null;

        if (notas == null) return notaFinal;

        for (Nota nota : notas) {
            if (nota.getTipo() == Nota.Tipo.FINAL) {
                notaFinal = nota;
                break;
            }
        }

        return notaFinal;
    }

    /**
     * Recalculates only when the number of normal grades has changed, so editing a grade's value
     * without changing the count does not trigger a recalculation here.
     */
    public void updateQtdeNotas() {
        int qtde = getNotasNormais().size();
        if (quantidadeNotasExistentes != qtde) {
            quantidadeNotasExistentes = qtde;

            // TRANCADA and REPROVADO_POR_FALTA are set by hand and would be overwritten by the
            // status logic, so they skip the recalculation.
            if (status != Status.TRANCADA && status != Status.REPROVADO_POR_FALTA) {
                calcularMediaParcial();
                calcularMediaFinal();
            }

        }
    }

    /**
     * Builds an ACTION_SEND text/plain intent carrying getTextShare as the body.
     */
    public Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getTextShare());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Disciplina gerenciada pelo e-Notas");
        return shareIntent;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public Date getDataCriacao() {
        return dataCriacao;
    }

    public void setDataCriacao(Date dataCriacao) {
        this.dataCriacao = dataCriacao;
    }

    public int getQuantidadeProvas() {
        return quantidadeProvas;
    }

    public void setQuantidadeProvas(int quantidadeProvas) {
        this.quantidadeProvas = quantidadeProvas;
    }

    public boolean hasPeso() {
        return hasPeso;
    }

    public void setHasPeso(boolean hasPeso) {
        this.hasPeso = hasPeso;
    }

    public boolean isIgnorarNotaBaixa() {
        return ignorarNotaBaixa;
    }

    public void setIgnorarNotaBaixa(boolean ignorarNotaBaixa) {
        this.ignorarNotaBaixa = ignorarNotaBaixa;
    }

    public int getSomaPesos() {
        return somaPesos;
    }

    public void setSomaPesos(int somaPesos) {
        this.somaPesos = somaPesos;
    }

    public double getMediaParcial() {
        return mediaParcial;
    }

    /**
     * Rounds with the false flag of FormatUtils.roundDecimal, the same mode the "needed" values
     * use.
     */
    public double getMediaParcialArredondada() {
        return FormatUtils.roundDecimal(mediaParcial, false);
    }

    public void setMediaParcial(double mediaParcial) {
        this.mediaParcial = mediaParcial;
    }

    public double getMediaFinal() {
        return mediaFinal;
    }

    public void setMediaFinal(double mediaFinal) {
        this.mediaFinal = mediaFinal;
    }

    public int getCreditos() {
        return creditos;
    }

    public void setCreditos(int creditos) {
        this.creditos = creditos;
    }

    public String getSemestre() {
        return semestre;
    }

    public void setSemestre(String semestre) {
        this.semestre = semestre;
    }

    public List<Nota> getNotas() {
        return notas;
    }

    public void setNotas(List<Nota> notas) {
        this.notas = notas;
    }

    public List<Event> getEvents() {
        return events;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public int getQuantidadeNotasExistentes() {
        return quantidadeNotasExistentes;
    }

    public void setQuantidadeNotasExistentes(int quantidadeNotasExistentes) {
        this.quantidadeNotasExistentes = quantidadeNotasExistentes;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public long getId_semestre() {
        return id_semestre;
    }

    public void setId_semestre(long id_semestre) {
        this.id_semestre = id_semestre;
    }

    public int getQuantidadeFaltas() {
        return quantidadeFaltas;
    }

    public void setQuantidadeFaltas(int quantidadeFaltas) {
        this.quantidadeFaltas = quantidadeFaltas;
    }

    @Override
    public String toString() {
        return "Disciplina{" +
                "nome='" + nome + '\'' +
                ", dataCriacao=" + dataCriacao +
                ", quantidadeProvas=" + quantidadeProvas +
                ", hasPeso=" + hasPeso +
                ", ignorarNotaBaixa=" + ignorarNotaBaixa +
                ", somaPesos=" + somaPesos +
                ", mediaParcial=" + mediaParcial +
                ", mediaFinal=" + mediaFinal +
                ", creditos=" + creditos +
                ", semestre='" + semestre + '\'' +
                ", id_semestre=" + id_semestre +
                ", notas=" + notas +
                ", events=" + events +
                ", status=" + status +
                ", quantidadeNotasExistentes=" + quantidadeNotasExistentes +
                ", details='" + details + '\'' +
                ", quantidadeFaltas=" + quantidadeFaltas +
                ", timestamp=" + timestamp +
                '}';
    }
}
