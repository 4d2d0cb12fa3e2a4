package unnamed;

/**
 * Evaluates a condition over integers using single-character operators. Any value above zero
 * counts as true, and comparisons and logic yield 1 or 0.
 */
public final class ConditionParser
{
  public GameCanvas session;
  private int pos;
  private int end;
  private IntStack operatorStack = new IntStack(20);
  private IntStack operandStack = new IntStack(20);
  private final String operators = new String("><=&|!()#");
  // rows: operator on the stack, columns: incoming operator;
  // '<' shifts, '=' drops a matched pair, '>' reduces, 'E' is a syntax error
  private final byte[][] priority = {
    { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, 
    { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, 
    { 60, 60, 62, 62, 62, 60, 60, 62, 62 }, 
    { 60, 60, 60, 62, 62, 60, 60, 62, 62 }, 
    { 60, 60, 60, 62, 62, 60, 60, 62, 62 }, 
    { 62, 62, 62, 62, 62, 62, 60, 62, 62 }, 
    { 60, 60, 60, 60, 60, 60, 60, 61, 69 }, 
    { 62, 62, 62, 62, 62, 62, 69, 62, 62 }, 
    { 60, 60, 60, 60, 60, 60, 60, 69, 61 } };

  private String expression;

  public ConditionParser(GameCanvas app)
  {
    this.session = app;
  }

  public final boolean evaluate(String expression)
  {
    this.expression = expression;
    this.pos = 0;
    this.end = (expression.length() - 1);

    this.operandStack.clear();
    this.operatorStack.clear();
    // '#' marks the bottom of the stack. The end of input is fed in as '#', so the two match, the
    // '#' is popped and the loop ends.
    this.operatorStack.push(35);

    while ((this.pos <= this.end) || (this.operatorStack.peek() != 35)) {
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
        case 60:
          this.operatorStack.push(ch);
          this.pos += 1;
          break;
        case 61:
          this.operatorStack.pop();
          this.pos += 1;
          break;
        case 62:
          int opSymbol = this.operatorStack.pop();
          // Operands come off in reverse, right first and then left, so "a<b" compares in the
          // written order.
          int rWalkStep = 0;
          // '!' is unary and takes a single operand
          if (opSymbol != 33) {
            rWalkStep = this.operandStack.pop();
          }
          int lWalkStep = this.operandStack.pop();

          switch (opSymbol)
          {
          case 38:
            lWalkStep = lWalkStep > 0 && rWalkStep > 0 ? 1 : 0;
            break;
          case 124:
            lWalkStep = lWalkStep > 0 || rWalkStep > 0 ? 1 : 0;
            break;
          case 33:
            lWalkStep = lWalkStep > 0 ? 0 : 1;
            break;
          case 62:
            lWalkStep = lWalkStep > rWalkStep ? 1 : 0;
            break;
          case 60:
            lWalkStep = lWalkStep < rWalkStep ? 1 : 0;
            break;
          case 61:
            lWalkStep = lWalkStep == rWalkStep ? 1 : 0;
            break;
          }

          this.operandStack.push(lWalkStep);
          break;
        case 69:
          // Malformed input returns false, the same as a false condition.
          return false;
        }
        continue;
      }

      int tokenStart = this.pos;
      this.operandStack.push(readToken());
      if (this.pos == tokenStart) {
        // A character that is neither an operator nor part of a token is malformed input too.
        return false;
      }
    }

    // The one remaining operand is the result. For example, "money<100" is true while money is
    // under 100.
    if (this.operandStack.pop() > 0)
      return true;
    return false;
  }

  /**
   * Reads a run of letters, digits, '[', ']' and ',' starting at pos and leaves pos just past it.
   */
  private int readToken()
  {
    int beginP = this.pos;
    char ch = this.expression.charAt(this.pos);
    while (((this.pos <= this.end) && ((ch >= 'a') && (ch <= 'z') || 
      (ch >= 'A') && (ch <= 'Z') || 
      (ch >= '0') && (ch <= '9') || 
      (ch == '[') || (ch == ']') || (ch == ','))) && 
      (++this.pos <= this.end)) {
      ch = this.expression.charAt(this.pos);
    }

    return resolveToken(this.expression, beginP, this.pos);
  }

  /**
   * Keywords match by prefix from the token start, so the checks run in this order. Anything
   * unmatched goes to Ui.parseInt over kd to kp.
   */
  private int resolveToken(String s, int kd, int kp)
  {
    if (s.indexOf("event[", kd) == kd)
    {
      kd += 6;

      // "event[N]" gives 1 if event N is set, otherwise 0.
      int eventId = GameUtil.parseIntRange(s, kd, s.indexOf(']', kd));
      boolean b = GameData.isStateOn(eventId);

      return (b) ? 1 : 0;
    }
    if (s.indexOf("item[", kd) == kd)
    {
      kd += 5;

      // "item[a,b]" takes a from before the comma and b from before the ']'.
      int rp = s.indexOf(']', kd);
      int cp = s.indexOf(",", kd);

      int scene = GameUtil.parseIntRange(s, kd, cp);
      int screen = GameUtil.parseIntRange(s, cp + 1, rp);

      boolean b = GameData.hasItemCount(scene, screen);

      return (b) ? 1 : 0;
    }
    if (s.indexOf("choice", kd) == kd)
    {
      return this.session.lastSelected;
    }
    if (s.indexOf("result", kd) == kd)
    {
      return this.session.result;
    }
    if (s.indexOf("money", kd) == kd)
    {
      return this.session.coins;
    }
    if (s.indexOf("register", kd) == kd)
    {
      // Gives 1 once a member id is stored, otherwise 0.
      return (!this.session.memberId.equals("")) ? 1 : 0;
    }

    return GameUtil.parseIntRange(s, kd, kp);
  }
}
