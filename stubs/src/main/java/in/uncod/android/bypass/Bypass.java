/*
 * Stand-in for Bypass (in.uncod.android.bypass, a native markdown renderer; not served): parses
 * the markdown with the served org.commonmark and renders it into Android spans.
 */
package in.uncod.android.bypass;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;

public class Bypass {
    private static final float[] HEADING_SIZES = {1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1.0f};

    /**
     * The context is ignored in this stub, unlike Bypass, which reads the context's display
     * metrics to size what it draws.
     */
    public Bypass(Context context) {
    }

    public CharSequence markdownToSpannable(String markdown) {
        Node document = Parser.builder().build().parse(markdown != null ? markdown : "");
        SpanRenderer renderer = new SpanRenderer();
        document.accept(renderer);
        SpannableStringBuilder out = renderer.out;
        // No trailing block separator
        while (out.length() > 0 && out.charAt(out.length() - 1) == '\n') {
            out.delete(out.length() - 1, out.length());
        }
        return out;
    }

    private static class SpanRenderer extends AbstractVisitor {
        final SpannableStringBuilder out = new SpannableStringBuilder();

        private void span(Object what, int start) {
            if (out.length() > start) {
                out.setSpan(what, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        private void endBlock() {
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                out.append('\n');
            }
        }

        @Override
        public void visit(Text text) {
            out.append(text.getLiteral());
        }

        @Override
        public void visit(SoftLineBreak softLineBreak) {
            out.append(' ');
        }

        @Override
        public void visit(HardLineBreak hardLineBreak) {
            out.append('\n');
        }

        @Override
        public void visit(Paragraph paragraph) {
            visitChildren(paragraph);
            endBlock();
            // A blank line after a paragraph, but not inside a list item
            if (!(paragraph.getParent() instanceof ListItem)) {
                out.append('\n');
            }
        }

        @Override
        public void visit(Heading heading) {
            int start = out.length();
            visitChildren(heading);
            span(new RelativeSizeSpan(HEADING_SIZES[Math.min(heading.getLevel(), 6) - 1]), start);
            span(new StyleSpan(Typeface.BOLD), start);
            endBlock();
            out.append('\n');
        }

        @Override
        public void visit(Emphasis emphasis) {
            int start = out.length();
            visitChildren(emphasis);
            span(new StyleSpan(Typeface.ITALIC), start);
        }

        @Override
        public void visit(StrongEmphasis strongEmphasis) {
            int start = out.length();
            visitChildren(strongEmphasis);
            span(new StyleSpan(Typeface.BOLD), start);
        }

        @Override
        public void visit(Code code) {
            int start = out.length();
            out.append(code.getLiteral());
            span(new TypefaceSpan("monospace"), start);
        }

        @Override
        public void visit(FencedCodeBlock codeBlock) {
            codeBlock(codeBlock.getLiteral());
        }

        @Override
        public void visit(IndentedCodeBlock codeBlock) {
            codeBlock(codeBlock.getLiteral());
        }

        private void codeBlock(String literal) {
            int start = out.length();
            out.append(literal);
            span(new TypefaceSpan("monospace"), start);
            endBlock();
            out.append('\n');
        }

        @Override
        public void visit(Link link) {
            int start = out.length();
            visitChildren(link);
            span(new URLSpan(link.getDestination()), start);
        }

        @Override
        public void visit(ListItem listItem) {
            int start = out.length();
            visitChildren(listItem);
            endBlock();
            span(new BulletSpan(), start);
        }

        @Override
        public void visit(BlockQuote blockQuote) {
            int start = out.length();
            visitChildren(blockQuote);
            endBlock();
            span(new QuoteSpan(), start);
        }
    }
}
