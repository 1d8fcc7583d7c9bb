/*
 * Stub server (stubs/server): the documents it builds by code for its answers, a one-page PDF of text
 * lines (bill copy, debt-clearance certificate) and PNG images (feed pictures, badge photo and the
 * badge's QR code, drawn by ZXing from the badge's text).
 */
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

final class Documentos {
    private Documentos() {
    }

    /** An A4 page in PDF 1.4: the first line is the title in Helvetica-Bold, the rest in Helvetica. */
    static byte[] pdf(List<String> linhas) {
        StringBuilder texto = new StringBuilder("BT\n/F2 16 Tf\n50 780 Td\n");
        for (int i = 0; i < linhas.size(); i++) {
            if (i == 1) texto.append("/F1 11 Tf\n0 -12 Td\n");
            String linha = linhas.get(i).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            texto.append('(').append(linha).append(") Tj\n0 -18 Td\n");
        }
        byte[] conteudo = texto.append("ET\n").toString().getBytes(ISO_8859_1);
        String[] objetos = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R /F2 6 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + conteudo.length + " >>\nstream\n",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>"};
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        escreve(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objetos.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objetos.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.size()));
            escreve(pdf, (i + 1) + " 0 obj\n" + objetos[i]);
            if (i == 3) {
                pdf.write(conteudo, 0, conteudo.length);
                escreve(pdf, "endstream");
            }
            escreve(pdf, "\nendobj\n");
        }
        int inicioXref = pdf.size();
        escreve(pdf, xref + "trailer\n<< /Size " + (objetos.length + 1) + " /Root 1 0 R >>\nstartxref\n" + inicioXref + "\n%%EOF\n");
        return pdf.toByteArray();
    }

    private static void escreve(ByteArrayOutputStream saida, String texto) {
        byte[] b = texto.getBytes(ISO_8859_1);
        saida.write(b, 0, b.length);
    }

    static byte[] png(BufferedImage imagem) throws IOException {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        ImageIO.write(imagem, "png", saida);
        return saida.toByteArray();
    }

    /** A feed picture: its colour with a lighter band across the lower third. */
    static BufferedImage cartaz(int largura, int altura, Color cor) {
        BufferedImage img = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(cor);
        g.fillRect(0, 0, largura, altura);
        g.setColor(cor.brighter());
        g.fillRect(0, altura * 2 / 3, largura, altura / 6);
        g.dispose();
        return img;
    }

    /** A badge photo: a head and shoulders in the badge's colour on a light background. */
    static BufferedImage foto(int largura, int altura, Color cor) {
        BufferedImage img = new BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xECEFF1));
        g.fillRect(0, 0, largura, altura);
        g.setColor(cor);
        g.fillOval(largura * 3 / 10, altura / 8, largura * 2 / 5, altura * 2 / 5);
        g.fillOval(largura / 8, altura * 3 / 5, largura * 3 / 4, altura * 4 / 5);
        g.dispose();
        return img;
    }

    /** The QR code of texto, black on white, at least largura x altura pixels. */
    static BufferedImage qrCode(String texto, int largura, int altura) throws WriterException {
        BitMatrix m = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, largura, altura);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
        return img;
    }
}
