/*
 * Calls Token.parse on short inputs and compares the token types, texts and group structure it
 * returns. It also checks string escapes, keyword case, round trips through toScriptText, groups
 * that keep their raw brace content, and the TokenizerException that unbalanced brackets and open
 * strings throw.
 */
package quabedex.base.tokenizer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The rules the script tokens follow. */
class TokenizerTest {
	/**
	 * Reduces tokens to their type numbers, so a whole line can be compared at once.
	 */
	private static int[] types(Token[] tokens) {
		return Arrays.stream(tokens).mapToInt(Token::getType).toArray();
	}

	@Test
	void tokenTypes() throws TokenizerException {
		Token[] tokens = Token.parse("cmd q1.x = \"s\", (a) [1] {b}; <= x: @y -5 a-1 a -1");
		// -5 becomes one token, but a-1 splits into three. In a -1, the minus joins the digit
		// because a blank stands before it and not after.
		assertArrayEquals(new int[] { 2, 2, 8, 3, 7, 4, 5, 6, 9, 10, 2, 8, 2, 2, 2, 10, 2, 2, 2 }, types(tokens));
		assertEquals("-5", tokens[13].getText());
		assertEquals("-1", tokens[18].getText());
		assertEquals("cmd", Token.parse("CMD")[0].getKeyword());
	}

	@Test
	void stringsWithQuotes() throws TokenizerException {
		// Backslash escapes a quote and a backslash. 'a' does not become a string token, and
		// writing the tokens back and parsing again keeps the string's text.
		Token[] tokens = Token.parse("text \"say \\\"hi\\\" \\\\ (it\" 'a'");
		assertEquals("say \"hi\" \\ (it", tokens[1].getText());
		assertEquals(10, tokens[2].getType());
		assertEquals(tokens[1].getText(), Token.parse(Token.toScriptText(tokens))[1].getText());
		assertThrows(TokenizerException.class, () -> Token.parse("text \"open"));
		assertThrows(TokenizerException.class, () -> Token.parse("text \"line\nbreak\""));
	}

	@Test
	void nestedGroups() throws TokenizerException {
		// outer holds three tokens: a, the inner group and a string. getText joins tokens with
		// blanks, getContent keeps the source text, and toScriptText puts blanks around the comma.
		// flatten opens the groups into the six leaf tokens.
		TokenGroup outer = (TokenGroup) Token.parse("(a (b [c, d]) \"e f\")")[0];
		assertEquals(3, outer.getTokens().length);
		TokenGroup inner = (TokenGroup) outer.getTokens()[1];
		assertEquals(5, ((TokenGroup) inner.getTokens()[1]).getType());
		assertEquals("b c , d", inner.getText());
		assertEquals("a (b [c, d]) \"e f\"", outer.getContent());
		assertEquals("(a (b [c , d]) \"e f\")", Token.toScriptText(new Token[] { outer }));
		assertEquals(6, Token.flatten(outer.getTokens()).length);
	}

	@Test
	void rawBraceContent() throws TokenizerException {
		// After html, the braces keep raw content in which } and ) are plain text. A brace group
		// standing alone, as in the second parse, is split into tokens.
		TokenGroup html = (TokenGroup) Token.parse("html { <p class=\"a}\">1) {x}</p> }")[1];
		assertEquals(" <p class=\"a}\">1) {x}</p> ", html.getContent());
		TokenGroup actions = (TokenGroup) Token.parse("{ x = 1; if (x eq 1) { y = 2; }; }")[0];
		assertArrayEquals(new int[] { 2, 8, 2, 9, 2, 4, 6, 9 }, types(actions.getTokens()));
	}

	@Test
	void unbalancedBrackets() {
		// A group left open, a wrong closing bracket, an open html brace and a closing bracket
		// without an opener all throw.
		assertThrows(TokenizerException.class, () -> Token.parse("block main = (a b"));
		assertThrows(TokenizerException.class, () -> Token.parse("array a [3)"));
		assertThrows(TokenizerException.class, () -> Token.parse("html { <p>"));
		assertThrows(TokenizerException.class, () -> Token.parse("a )"));
	}
}
