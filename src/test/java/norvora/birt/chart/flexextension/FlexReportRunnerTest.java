/*
 * Renders the example sales design, and text-edited copies of it, through FlexReportRunner.run in
 * runrender mode. It then searches the output for the Flash embed script, the base64 PNG fallback,
 * click handlers and PDF images. HTML for the unchanged design is rendered once and shared by the
 * tests that need no variant. Variants and outputs live in a class-level temporary folder.
 */
package norvora.birt.chart.flexextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the start on the example design, and on variants of it, and reads what BIRT wrote.
 */
public class FlexReportRunnerTest {

  /**
   * A ClassRule rather than a Rule, because the folder must exist before the BeforeClass render
   * and outlive every test.
   */
  @ClassRule
  public static TemporaryFolder folder = new TemporaryFolder();

  /**
   * The path is resolved against the working directory, so the tests must run from the project
   * root.
   */
  private static final Path EXAMPLE = Paths.get("examples/sales.rptdesign");

  private static String exampleHtml;

  @BeforeClass
  public static void renderExample() throws Exception {
    exampleHtml = render(EXAMPLE, "html");
  }

  private static String render(Path design, String format) throws Exception {
    // A fresh temp file per call stops renders of different variants from overwriting each other.
    Path out = Files.createTempFile(folder.getRoot().toPath(), "out", "." + format);
    int exitCode = FlexReportRunner.run(new String[] {
        "-m", "runrender", "-f", format, "-o", out.toString(), design.toString()});
    // A nonzero code means ReportRunner failed, which would otherwise show only as an empty output
    // file.
    assertEquals(0, exitCode);
    // ISO-8859-1 maps every byte to one char, so binary PDF bytes survive for substring checks.
    return new String(Files.readAllBytes(out), StandardCharsets.ISO_8859_1);
  }

  /** The example design with each pair of texts replaced, first by second. */
  private static Path variant(String... replacements) throws Exception {
    String design = new String(Files.readAllBytes(EXAMPLE), StandardCharsets.UTF_8);
    // Pairs apply in order, each to the previous result, so a later pair can match text an earlier
    // one inserted.
    for (int i = 0; i < replacements.length; i += 2) {
      // This fails with the missing text as its message, rather than silently rendering the
      // unchanged example.
      assertTrue(replacements[i], design.contains(replacements[i]));
      design = design.replace(replacements[i], replacements[i + 1]);
    }
    Path file = Files.createTempFile(folder.getRoot().toPath(), "variant", ".rptdesign");
    return Files.write(file, design.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void htmlChartsBecomeFlashEmbedsWithStaticPng() throws Exception {
    assertTrue(exampleHtml.contains("return \"<items><series name=''><item name='Jan' number='120'/>"
        + "<item name='Feb' number='95'/><item name='Mar' number='143'/>\"+ openAngleBracket"));
    assertTrue(exampleHtml.contains("embedSWF(\"BarChartLegendRight.swf\", \"div"));
    assertTrue(exampleHtml.contains("\"400.0\", \"300.0\", \"9.0.28\""));
    assertTrue(exampleHtml.contains("xAxisTitle: \"Month\""));
    assertTrue(exampleHtml.contains("<area"));

    Matcher png = Pattern.compile("data:image/png;base64,([A-Za-z0-9+/=]+)").matcher(exampleHtml);
    assertTrue(png.find());
    byte[] image = Base64.getDecoder().decode(png.group(1));
    // A PNG signature has the letters PNG at bytes 1 to 3.
    assertEquals("PNG", new String(image, 1, 3, StandardCharsets.ISO_8859_1));

    String escaped = render(variant("[\"Feb\", 95]", "[\"R&D\", 95]"), "html");
    assertTrue(escaped.contains("<item name='R\\u0026amp;D' number='95'/>"));
  }

  @Test
  public void swfNameFollowsOrientationAndLegend() throws Exception {
    // Horizontal orientation adds the H prefix, and a legend below yields the LegendBelow suffix.
    String horizontal = render(variant("<Position>Right</Position>", "<Position>Below</Position>",
        "</Axes>", "</Axes><Orientation>Horizontal</Orientation>"), "html");
    assertTrue(horizontal.contains("embedSWF(\"HBarChartLegendBelow.swf\""));

    // Hiding the legend drops the Legend part from the SWF name, as the expected LineChart.swf
    // shows.
    String line = render(variant("Bar Chart", "Line Chart", "type:BarSeries", "type:LineSeries",
        "<Position>Right</Position>", "<Bounds/><Position>Right</Position><Visible>false</Visible>"),
        "html");
    assertTrue(line.contains("embedSWF(\"LineChart.swf\""));
  }

  @Test
  public void clickActionsBecomeItemClickedFunctions() {
    assertTrue(exampleHtml.contains(
        "if (item == 'Jan') window.open('http://example.com/sales?month=Jan');"));
    assertTrue(exampleHtml.contains(
        "if (item == 'Mar') {var categoryData = 'Mar';alert('Sales for ' + categoryData);}"));
  }

  @Test
  public void emptyDataGivesNoDataSeries() throws Exception {
    // Replacing the three inline rows with an empty array leaves the dataset with no rows.
    String html = render(variant("[[\"Jan\", 120], [\"Feb\", 95], [\"Mar\", 143]]", "[]"), "html");
    assertTrue(html.contains("<items><series name='No Data'>\"+ openAngleBracket"));
    assertTrue(html.contains(
        "<items><series name='No Data'><item name='No Data' number='0'/>\"+ openAngleBracket"));
  }

  @Test
  public void pdfGetsBirtsChartImages() throws Exception {
    String pdf = render(EXAMPLE, "pdf");
    assertTrue(pdf.startsWith("%PDF"));
    // split gives one more piece than there are matches, so minus one counts the image objects of
    // height 300.
    assertEquals(2, pdf.split("/DeviceRGB/Subtype/Image/Height 300").length - 1);
  }

  @Test
  public void pngOutputFormatGetsBirtsImage() throws Exception {
    String html = render(variant("<property name=\"outputFormat\">HTML</property>",
        "<property name=\"outputFormat\">PNG</property>"), "html");
    // With PNG as the chart's output format, no swfobject script is written, and the chart becomes
    // an image file with an image map.
    assertFalse(html.contains("swfobject"));
    assertTrue(html.matches("(?s).*<img [^>]*src=\"image/[^\"]*\\.png\" usemap=.*"));
  }

  @Test
  public void chartTypeWithoutSwfIsShownAsPngImage() throws Exception {
    String html = render(variant("Bar Chart", "Scatter Chart", "type:BarSeries",
        "type:ScatterSeries", "<SeriesIdentifier>Sales</SeriesIdentifier>",
        "<SeriesIdentifier>Sales</SeriesIdentifier><Markers><Type>Box</Type><Size>4</Size>"
            + "<Visible>true</Visible></Markers>"), "html");
    assertFalse(html.contains("IHDR"));
    assertTrue(html.matches("(?s).*<img [^>]*src=\"image/[^\"]*\\.png\" usemap=.*"));
    // Only the changed chart falls back to an image; the design's pie chart still gets its SWF
    // embed.
    assertTrue(html.contains("embedSWF(\"PieChart"));
  }

  @Test
  public void missingDesignIsReported() throws Exception {
    String missing = folder.getRoot().toPath().resolve("missing.rptdesign").toString();
    // A design path that does not exist must give a nonzero exit code.
    assertNotEquals(0, FlexReportRunner.run(new String[] {"-f", "html", missing}));
  }
}
