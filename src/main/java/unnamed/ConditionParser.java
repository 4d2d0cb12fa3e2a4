/*
 * Evaluates a condition string to true or false by operator-precedence parsing with one stack for
 * operators and one for int operands. evaluate drives the scan. readToken collects each operand
 * run, and resolveToken turns it into an int. That int is either an event flag or item check from
 * GameData, a field of the GameCanvas, or a literal. The comparison and logic operators combine
 * these values into 0 or 1. The position, expression and both stacks are instance fields that each
 * evaluate call resets, so one instance handles one expression at a time.
 */
package unnamed;

public final class ConditionParser
{
  public GameCanvas game;
  private int pos;
  private int end;
  private IntStack operatorStack = new IntStack(20);
  private IntStack operandStack = new IntStack(20);
  /**
   * The position of a character in this string is its row and column index in priority. '#' marks
   * both the bottom of the operator stack and the end of input.
   */
  private final String operators = "><=&|!()#";
  // rows: operator on the stack, columns: incoming operator;
  // '<' shifts, '=' drops a matched pair, '>' reduces, 'E' is a syntax error
  private final byte[][] priority = {
    { '>', '>', '>', '>', '>', '<', '<', '>', '>' }, 
    { '>', '>', '>', '>', '>', '<', '<', '>', '>' }, 
    { '<', '<', '>', '>', '>', '<', '<', '>', '>' }, 
    { '<', '<', '<', '>', '>', '<', '<', '>', '>' }, 
    { '<', '<', '<', '>', '>', '<', '<', '>', '>' }, 
    { '>', '>', '>', '>', '>', '>', '<', '>', '>' }, 
    { '<', '<', '<', '<', '<', '<', '<', '=', 'E' }, 
    { '>', '>', '>', '>', '>', '>', 'E', '>', '>' }, 
    { '<', '<', '<', '<', '<', '<', '<', 'E', '=' } };

  private String expression;

  public ConditionParser(GameCanvas game)
  {
    this.game = game;
  }

  public final boolean evaluate(String expression)
  {
    this.expression = expression;
    this.pos = 0;
    // end is the inclusive last index, so an empty string gives -1 and the first pass already
    // reads the '#' end marker.
    this.end = (expression.length() - 1);

    this.operandStack.clear();
    this.operatorStack.clear();
    this.operatorStack.push('#');

    // Trace of "money>5&register": the coins value is pushed, then '>' is shifted over '#', then 5
    // is pushed. Row '>' against '&' reduces to coins>5. '&' is then shifted, and the register
    // flag is pushed. The end marker reduces the '&', and '#' against '#' drops the pair.
    while ((this.pos <= this.end) || (this.operatorStack.peek() != '#')) {
      int symbolIndex = -1;
      char ch;
      if (this.pos <= this.end)
        ch = this.expression.charAt(this.pos);
      else {
        ch = '#';
      }
      if ((symbolIndex = this.operators.indexOf(ch)) >= 0) {
        int topOpIdx = this.operators.indexOf(this.operatorStack.peek());
        switch (this.priority[topOpIdx][symbolIndex])
        {
        case '<':
          this.operatorStack.push(ch);
          this.pos += 1;
          break;
        case '=':
          this.operatorStack.pop();
          this.pos += 1;
          break;
        case '>':
          // A reduce does not advance pos, so the same incoming character is compared again with
          // the new stack top until it is shifted.
          int operator = this.operatorStack.pop();
          int right = 0;
          // '!' is unary and takes a single operand
          if (operator != '!') {
            right = this.operandStack.pop();
          }
          int left = this.operandStack.pop();

          switch (operator)
          {
          case '&':
            left = left > 0 && right > 0 ? 1 : 0;
            break;
          case '|':
            left = left > 0 || right > 0 ? 1 : 0;
            break;
          case '!':
            left = left > 0 ? 0 : 1;
            break;
          case '>':
            left = left > right ? 1 : 0;
            break;
          case '<':
            left = left < right ? 1 : 0;
            break;
          case '=':
            left = left == right ? 1 : 0;
            break;
          }

          this.operandStack.push(left);
          break;
        case 'E':
          return false;
        }
        continue;
      }

      int tokenStart = this.pos;
      this.operandStack.push(readToken());
      // Operands take only letters, digits, brackets and commas. A character outside that set and
      // outside operators stops readToken without advancing pos.
      if (this.pos == tokenStart) {
        // A character that is neither an operator nor part of a token is malformed input too.
        return false;
      }
    }

    // The value left on the operand stack decides the result: any positive count or flag is true.
    if (this.operandStack.pop() > 0)
      return true;
    return false;
  }

  private int readToken()
  {
    int start = this.pos;
    // Only reached while pos <= end, because past the end the '#' branch is taken instead.
    char ch = this.expression.charAt(this.pos);
    // pos ends on the first character outside the token set, or at end+1, so the token spans start
    // inclusive to pos exclusive.
    while (((this.pos <= this.end) && ((ch >= 'a') && (ch <= 'z') || 
      (ch >= 'A') && (ch <= 'Z') || 
      (ch >= '0') && (ch <= '9') || 
      (ch == '[') || (ch == ']') || (ch == ','))) && 
      (++this.pos <= this.end)) {
      ch = this.expression.charAt(this.pos);
    }

    return resolveToken(this.expression, start, this.pos);
  }

  /**
   * Keywords match by prefix from the token start, so the checks run in this order. Anything
   * unmatched goes to GameUtil.parseIntRange over start to end.
   */
  private int resolveToken(String s, int start, int end)
  {
    if (s.indexOf("event[", start) == start)
    {
      // Skips the six characters of "event[": for "event[12]" the id 12 is parsed up to the next
      // ']'.
      start += 6;

      int eventId = GameUtil.parseIntRange(s, start, s.indexOf(']', start));

      return GameData.isStateOn(eventId) ? 1 : 0;
    }
    if (s.indexOf("item[", start) == start)
    {
      start += 5;

      // For "item[3,2]" the id is 3, read up to the comma, and the count is 2, read between the
      // comma and ']'.
      int close = s.indexOf(']', start);
      int comma = s.indexOf(",", start);

      int itemId = GameUtil.parseIntRange(s, start, comma);
      int count = GameUtil.parseIntRange(s, comma + 1, close);

      return GameData.hasItemCount(itemId, count) ? 1 : 0;
    }
    if (s.indexOf("choice", start) == start)
    {
      return this.game.lastSelected;
    }
    if (s.indexOf("result", start) == start)
    {
      return this.game.result;
    }
    if (s.indexOf("money", start) == start)
    {
      return this.game.coins;
    }
    if (s.indexOf("register", start) == start)
    {
      // A non-empty memberId counts as registered (1).
      return (!this.game.memberId.equals("")) ? 1 : 0;
    }

    return GameUtil.parseIntRange(s, start, end);
  }
}
