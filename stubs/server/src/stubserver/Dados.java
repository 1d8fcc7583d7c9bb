/*
 * Stub server (stubs/server), a stand-in for the utility's back end in tests and local runs: the data
 * of dados.json and the app's entities computed from it (imóveis, faturas, medições, serviços). JSON
 * keys are the field names of the app's entity classes; dates go out as ISO-8601, date-only or with
 * a zone. Relative days and months in the data count from the day the answer is given.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

class Dados {
    static final String AGUA = "LIGACAO DE AGUA", ESGOTO = "LIGACAO DE ESGOTO";
    private static final DateTimeFormatter COM_ZONA = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    final JsonObject raiz;
    final Path pasta;

    Dados(Path arquivo) throws IOException {
        raiz = new JsonParser().parse(new String(Files.readAllBytes(arquivo), StandardCharsets.UTF_8)).getAsJsonObject();
        pasta = arquivo.toAbsolutePath().getParent();
    }

    JsonArray lista(String nome) {
        return raiz.getAsJsonArray(nome);
    }

    /** The first element of list nome whose key equals valor (compared as text), or null. */
    JsonObject busca(String nome, String chave, String valor) {
        for (JsonElement e : lista(nome)) {
            JsonElement v = e.getAsJsonObject().get(chave);
            if (v != null && v.getAsString().equals(valor)) return e.getAsJsonObject();
        }
        return null;
    }

    static LocalDate hoje() {
        return LocalDate.now();
    }

    static String dataHora(LocalDate dia, int hora) {
        return dia.atTime(LocalTime.of(hora, 0)).atZone(ZoneId.systemDefault()).format(COM_ZONA);
    }

    static String agora() {
        return java.time.ZonedDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(COM_ZONA);
    }

    /** The imóvel as the app's Imovel, with valorCaema = the sum of its open bills already due. */
    JsonObject imovel(JsonObject dado) {
        JsonObject i = dado.deepCopy();
        i.addProperty("valorCaema", debitoVencido(i.get("matricula").getAsInt()));
        return i;
    }

    JsonObject imovel(String matricula) {
        JsonObject dado = busca("imoveis", "matricula", matricula);
        return dado == null ? null : imovel(dado);
    }

    /** Imóveis whose field (cpf or cnpj) equals the document, zero-padded to tamanho digits. */
    JsonArray imoveisDoDocumento(String campo, String documento, int tamanho) {
        JsonArray r = new JsonArray();
        if (!documento.matches("\\d{1," + tamanho + "}")) return r;
        String doc = String.format("%" + tamanho + "s", documento).replace(' ', '0');
        for (JsonElement e : lista("imoveis")) {
            JsonElement v = e.getAsJsonObject().get(campo);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(doc)) r.add(imovel(e.getAsJsonObject()));
        }
        return r;
    }

    double debitoVencido(int matricula) {
        double soma = 0;
        for (JsonElement e : lista("faturas")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("matricula").getAsInt() == matricula && !f.has("pago") && hoje().plusDays(f.get("venc").getAsInt()).isBefore(hoje()))
                soma += f.get("valor").getAsDouble();
        }
        return Math.round(soma * 100) / 100.0;
    }

    /** The bill as the app's Fatura: status 1 when it has a payment day, 0 when open. */
    JsonObject fatura(JsonObject dado) {
        LocalDate vencimento = hoje().plusDays(dado.get("venc").getAsInt());
        double valor = dado.get("valor").getAsDouble();
        JsonObject f = new JsonObject();
        f.addProperty("id", dado.get("id").getAsLong());
        f.addProperty("valor", valor);
        f.addProperty("statusPagamento", dado.has("pago") ? 1 : 0);
        f.addProperty("referencia", hoje().withDayOfMonth(1).plusMonths(dado.get("ref").getAsInt()).toString());
        f.addProperty("vencimento", vencimento.toString());
        f.addProperty("dataPagamento", dado.has("pago") ? hoje().plusDays(dado.get("pago").getAsInt()).toString() : null);
        f.addProperty("codBarras", codigoDeBarras(valor, vencimento, dado.get("matricula").getAsInt(), dado.get("id").getAsLong()));
        f.addProperty("historico", dado.has("historico") ? dado.get("historico").getAsInt() : 0);
        return f;
    }

    JsonArray faturas(int matricula) {
        JsonArray r = new JsonArray();
        for (JsonElement e : lista("faturas"))
            if (e.getAsJsonObject().get("matricula").getAsInt() == matricula) r.add(fatura(e.getAsJsonObject()));
        return r;
    }

    /**
     * Collection line of a utility bill (segment 2): 44 digits (product 8, segment, value type 6, general
     * check digit, value in cents, agreement, due date, matrícula, bill id) shown as four blocks of 11
     * digits, each followed by its modulo-10 check digit.
     */
    String codigoDeBarras(double valor, LocalDate vencimento, int matricula, long id) {
        String semDv = "826" + String.format("%011d", Math.round(valor * 100)) + raiz.get("convenio").getAsString()
                + vencimento.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%09d%08d", matricula, id);
        String codigo = semDv.substring(0, 3) + modulo10(semDv) + semDv.substring(3);
        StringBuilder linha = new StringBuilder();
        for (int i = 0; i < 44; i += 11) {
            String bloco = codigo.substring(i, i + 11);
            linha.append(i == 0 ? "" : " ").append(bloco).append('-').append(modulo10(bloco));
        }
        return linha.toString();
    }

    static int modulo10(String digitos) {
        int soma = 0, peso = 2;
        for (int i = digitos.length() - 1; i >= 0; i--, peso = 3 - peso) {
            int p = (digitos.charAt(i) - '0') * peso;
            soma += p / 10 + p % 10;
        }
        return (10 - soma % 10) % 10;
    }

    /**
     * Monthly readings as the app's Medicao, from January two years back to last month, the last data
     * value being last month's. Water for every imóvel with readings, sewage (same volume) where the
     * sewer is connected; only references with minRef <= YYYYMM <= maxRef, ascending.
     */
    JsonArray medicoes(JsonObject imovel, int minRef, int maxRef) {
        JsonArray agua = new JsonArray(), esgoto = new JsonArray();
        JsonObject dado = busca("leituras", "matricula", imovel.get("matricula").getAsString());
        if (dado == null) return agua;
        JsonArray consumos = dado.getAsJsonArray("agua");
        int leitura = dado.get("leituraInicial").getAsInt(), minimo = dado.get("minimo").getAsInt();
        LocalDate mesPassado = hoje().withDayOfMonth(1).minusMonths(1);
        LocalDate inicio = mesPassado.minusMonths(consumos.size() - 1);
        List<Integer> anteriores = new ArrayList<>();
        for (int i = 0; i < consumos.size(); i++) {
            LocalDate ref = inicio.plusMonths(i);
            int consumo = consumos.get(i).getAsInt(), soma = 0;
            for (int c : anteriores) soma += c;
            JsonObject m = new JsonObject();
            m.addProperty("nrHidrometro", dado.get("hidrometro").getAsString());
            m.addProperty("referencia", ref.toString());
            m.addProperty("dataLeituraAnterior", ref.minusMonths(1).withDayOfMonth(5).toString());
            m.addProperty("dataLeituraAtual", ref.withDayOfMonth(5).toString());
            m.addProperty("diasDeConsumo", ChronoUnit.DAYS.between(ref.minusMonths(1), ref));
            m.addProperty("leituraAnterior", leitura);
            m.addProperty("leituraAtual", leitura += consumo);
            m.addProperty("consumoMedido", consumo);
            m.addProperty("consumoFaturado", Math.max(consumo, minimo));
            m.addProperty("media", anteriores.isEmpty() ? consumo : Math.round((float) soma / anteriores.size()));
            anteriores.add(consumo);
            if (anteriores.size() > 6) anteriores.remove(0);
            int ym = ref.getYear() * 100 + ref.getMonthValue();
            if (ym < minRef || ym > maxRef || ref.getYear() < hoje().getYear() - 2) continue;
            m.addProperty("tipoDeConsumo", AGUA);
            agua.add(m);
            if ("LIGADO".equals(imovel.get("sitEsgoto").getAsString())) {
                JsonObject e = m.deepCopy();
                e.addProperty("tipoDeConsumo", ESGOTO);
                esgoto.add(e);
            }
        }
        agua.addAll(esgoto);
        return agua;
    }

    /** The closed service requests of the data, as the app's ResumoServico. */
    List<JsonObject> servicosEncerrados(JsonObject imovel) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonElement e : lista("servicos")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("matricula").getAsInt() != imovel.get("matricula").getAsInt()) continue;
            LocalDate aberto = hoje().plusDays(s.get("aberto").getAsInt());
            JsonObject resumo = resumo(imovel, s.get("ra").getAsInt(), s.get("tipoEspecificacao").getAsInt(), "ENCERRADA",
                    s.get("obs").getAsString(), null, dataHora(aberto, 9));
            resumo.addProperty("parecer", s.get("parecer").getAsString());
            resumo.addProperty("dataEncerramento", dataHora(hoje().plusDays(s.get("encerrado").getAsInt()), 16));
            r.add(resumo);
        }
        return r;
    }

    JsonObject resumo(JsonObject imovel, int ra, int especificacao, String situacao, String obs, String endereco, String dataAtendimento) {
        JsonObject g = busca("gerencias", "id", imovel.get("gerencia").getAsString());
        JsonObject r = new JsonObject();
        r.addProperty("ra", ra);
        r.addProperty("tipoSolicitacao", especificacao(especificacao).get("nome").getAsString());
        r.addProperty("situacaoRA", situacao);
        r.addProperty("obs", obs);
        r.addProperty("matricula", imovel.get("matricula").getAsString());
        r.addProperty("dataAtendimento", dataAtendimento);
        r.addProperty("unidNegocio", g == null ? null : g.get("nomeGerencia").getAsString());
        r.addProperty("localidade", imovel.get("localidade").getAsInt());
        r.addProperty("endereco", endereco);
        r.addProperty("nrProtocolo", dataAtendimento.substring(0, 4) + ra);
        return r;
    }

    JsonObject especificacao(int codigo) {
        return raiz.getAsJsonObject("especificacoes").getAsJsonObject(String.valueOf(codigo));
    }

    int maiorRa() {
        int maior = 0;
        for (JsonElement e : lista("servicos")) maior = Math.max(maior, e.getAsJsonObject().get("ra").getAsInt());
        return maior;
    }
}
