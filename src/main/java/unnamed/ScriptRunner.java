package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public final class ScriptRunner {


    /* 保存变量和数据表--------------------------------------------------------*/
    private  String[] dialogLines = new String[2];
    static  String[] varNames; // 变量名
    static int    varCount; // 变量总数
    static int[]    varValues; // 变量值
    private  static String name;
    boolean restorePending;
    static String scriptName; // 脚本名
    private Vector flagEntries = new Vector();


    public ScriptRunner(GameScreen game) {
        this.game = game;
        loadTable();
    }

    private void loadTable() {
        DataInputStream stream = null;

        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream("/script.tbd"));
            varNames = new String[varCount = stream.readInt()];
            varValues = new int[varCount];

            for (int i = 0; i < varCount; ++i) {
                varNames[i] = stream.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }
    final void run() {
        scriptLines = new Vector(150);
        for(int i = 0; i < varValues.length; ++i) {
            varValues[i] = 0;
        }
        state = 3;

        do {
            if (state == 5) {
                return;
            }

            this.step();
        } while(true);
    }
    final boolean loadScript(String script) {
        state = 4;
        lineIndex = 0;
        if (script == null) {
            return false;
        } else if (script.trim().length() <= 0) {
            return false;
        } else {
            scriptName = script;
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/script" + script));
            scriptLines.removeAllElements();

            try {
                do {
                    String line = stream.readUTF();
                    scriptLines.addElement(line);
                } while(true);
            } catch (EOFException e) {
                // end of script reached
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            state = 3;
            return true;
        }
    }
    final void step() {
        if (state == 3) {
            if (lineIndex < scriptLines.size()) {
                String line = (String)scriptLines.elementAt(lineIndex);
                executeLine(line);
                ++lineIndex;
            } else {
                state = 5;
                if (game.encounterTriggered) {
                    game.fightScene.endFight();
                }

                game.gameLoaded = false;
                game.loadingAnimation = null;
                scriptLines.removeAllElements();
            }

        }
    }
    private void executeLine(String line) {
        if (line.charAt(line.length() - 1) == ':') {
            return;
        }
        switch(line.charAt(0)) {
            case '\u0000': {
                int label = this.getIntArg(line, 2);
                if (!this.evaluateExpression(getToken(line, 1))) {
                    // skip forward to the matching end marker
                    for (int i = this.lineIndex; i < scriptLines.size(); i++) {
                        String next = (String)scriptLines.elementAt(i);
                        if (label == 0 && next.compareTo(String.valueOf('\u0001')) == 0 || label > 0
                                && next.compareTo(String.valueOf('\u0001') + label) == 0) {
                            break;
                        }
                        ++this.lineIndex;
                    }
                    return;
                }

                if (!this.game.gameLoaded && GameScreen.flyMode) {
                    GameScreen.flyMode = false;
                    return;
                }
                break;
            }
            case '\u0002':
                this.lineIndex = scriptLines.size();
                return;
            case '\u0003': {
                String[] operators = new String[]{"+", "-", "*", "/", "%"};
                String expression;
                int target = findVariableIndex(getToken(expression = line.substring(1, line.length()).trim(), 1, "="));
                int equalsPos = expression.indexOf('=');
                int operatorPos = 0;
                int operator = -1;

                for(int i = 0; i < operators.length; ++i) {
                    if ((operatorPos = expression.indexOf(operators[i])) >= 0) {
                        operator = i;
                        break;
                    }
                }

                if (operator >= 0) {
                    String leftText = expression.substring(equalsPos + 1, operatorPos).trim();
                    String rightText = expression.substring(operatorPos + 1, expression.length()).trim();
                    int left;
                    if ((left = getVariableValue(leftText)) == 0) {
                        left = parseInt(leftText);
                    }

                    int right;
                    if ((right = getVariableValue(rightText)) == 0) {
                        right = parseInt(rightText);
                    }

                    int result = 0;
                    switch(operator) {
                        case 0:
                            result = left + right;
                            break;
                        case 1:
                            result = left - right;
                            break;
                        case 2:
                            result = left * right;
                            break;
                        case 3:
                            if (right != 0) {
                                result = left / right;
                            }
                            break;
                        case 4:
                            if (right != 0) {
                                result = left % right;
                            }
                            break;
                        default:
                            break;
                    }

                    setVariable(varNames[target], result);
                    return;
                }
                String valueText;
                if (findVariableIndex(valueText = expression.substring(equalsPos + 1, expression.length()).trim()) >= 0) {
                    setVariable(varNames[target], getVariableValue(valueText));
                    break;
                }
                setVariable(varNames[target], parseInt(valueText));
                return;
            }
            case '\u0004': {
                String[] names = new String[10];
                String[] directions = new String[10];
                int[] steps = new int[10];
                boolean[] solids = new boolean[10];
                int longest = 0;

                for (int i = 0; i < 10; i++) {
                    names[i] = getToken(line, (i << 2) + 1);
                    directions[i] = getToken(line, (i << 2) + 2);
                    steps[i] = this.getIntArg(line, (i << 2) + 3);
                    solids[i] = this.getBoolArg(line, (i << 2) + 4);
                    if (names[i] == null) {
                        break;
                    }

                    if (steps[i] > longest) {
                        longest = steps[i];
                    }

                    configureSprite(findActorByName(names[i]), parseDirection(directions[i].toLowerCase()), steps[i], solids[i]);
                }

                // the actor with the longest walk becomes the current npc
                for (int i = 0; i < 10; i++) {
                    if (steps[i] == longest) {
                        this.game.lastNpcName = names[i];
                        return;
                    }
                }
                return;
            }
            case '\u0005':
                this.loadScript(getToken(line, 1));
                this.lineIndex = -1;
                return;
            case '\u0006':
                this.startScene(getToken(line, 1));
                return;
            case '\u0007':
                this.commitState();
                return;
            case '\b':
                name = getToken(line, 1);
                this.game.enterLevel(name);
                return;
            case '\t':
                this.updateActorPositions(this.getIntArg(line, 1), this.getIntArg(line, 2), getToken(line, 3).toLowerCase(), this.getIntArg(line, 4), this.getIntArg(line, 5));
                return;
            case '\n':
                GameScreen.player.turn(parseDirection(getToken(line, 1).toLowerCase()));

                for(int i = 1; i < GameScreen.partyList.size(); ++i) {
                    ((Actor)GameScreen.partyList.elementAt(i)).dir = GameScreen.player.dir;
                }

                return;
            case '\u000b':
                this.createActor(this.getIntArg(line, 1), this.getIntArg(line, 2) - 180, getToken(line, 3).toLowerCase(), this.getIntArg(line, 4), this.getIntArg(line, 5), getToken(line, 6));
                return;
            case '\f':
                removeActorsNamed(getToken(line, 1));
                return;
            case '\r':
                findActorByName(getToken(line, 1)).turn(parseDirection(getToken(line, 2).toLowerCase()));
                return;
            case '\u000e':
                this.game.lastNpcName = GameScreen.player.name;
                configureSprite(GameScreen.player, parseDirection(getToken(line, 1).toLowerCase()), this.getIntArg(line, 2), this.getBoolArg(line, 3));
                return;
            case '\u000f':
                this.game.lastNpcName = getToken(line, 1);
                configureSprite(findActorByName(this.game.lastNpcName), parseDirection(getToken(line, 2).toLowerCase()), this.getIntArg(line, 3), this.getBoolArg(line, 4));
                return;
            case '\u0011': {
                String speaker = getToken(line, 1);
                String text = getToken(line, 2);
                this.getIntArg(line, 3);
                this.getIntArg(line, 4);
                this.say(speaker, text, this.getBoolArg(line, 5));
                return;
            }
            case '\u0012':
                this.showDialog(getToken(line, 1), this.getIntArg(line, 2), this.getBoolArg(line, 3), this.getBoolArg(line, 4), (byte)0);
                return;
            case '\u0013':
                this.setFlagValue(this.getIntArg(line, 1), this.getIntArg(line, 2), getToken(line, 3));
                return;
            case '\u0014':
                findActorByName(getToken(line, 1)).state = (byte)this.getIntArg(line, 2);
                return;
            case '\u0015':
                System.out.println("表情 错误");
                return;
            case '\u0017':
                findActorByName(getToken(line, 1)).mirrored = this.getBoolArg(line, 2);
                return;
            case '\u0018': {
                String[] names = new String[10];
                String[] directions = new String[10];

                for(int i = 0; i < 10; ++i) {
                    names[i] = getToken(line, (i << 1) + 1);
                    directions[i] = getToken(line, (i << 1) + 2);
                    if (names[i] == null) {
                        break;
                    }

                    findActorByName(names[i]).turn(parseDirection(directions[i].toLowerCase()));
                }

                return;
            }
            case '\u001b': {
                int count = 0;
                boolean more = true;
                while (more) {
                    if (getToken(line, count + 2) != null && !getToken(line, count + 2).equals("")) {
                        count++;
                        continue;
                    }
                    more = false;
                }
                break;
            }
            case '\u001c':
                return;
            case '\u001d':
                setSceneState(this.getIntArg(line, 1));
                return;
            case '\u001f':
                playMusic(this.getIntArg(line, 1));
                return;
            case '!': {
                String music;
                if ((music = getToken(line, 1)).equals("MUSIC_CITY")) {
                    GameScreen.playMusic((byte)1);
                    break;
                }
                if (music.equals("MUSIC_MAIN")) {
                    GameScreen.playMusic((byte)4);
                    break;
                }
                if (music.equals("MUSIC_FIGHT")) {
                    GameScreen.playMusic((byte)3);
                }

                return;
            }
            case '"': {
                int duration;
                if ((duration = this.getIntArg(line, 1)) <= 0) {
                    duration = 1000;
                }

                this.showDialog("", duration, false, false, (byte)0);
                return;
            }
            case '#':
                this.updateParty(getToken(line, 1), this.getBoolArg(line, 2), this.getBoolArg(line, 3));
                return;
            case '$': {
                int count = 0;
                boolean more = true;
                while (more) {
                    if (this.getIntArg(line, count + 1) > 0) {
                        count++;
                        continue;
                    }
                    more = false;
                }

                this.game.fightScene.enemyIds = new int[count];

                for(int i = 0; i < count; ++i) {
                    this.game.fightScene.enemyIds[i] = this.getIntArg(line, i + 1);
                }

                return;
            }
            case '%':
                if (this.getBoolArg(line, 1)) {
                    GameScreen.player.state = 4;
                    return;
                }

                GameScreen.player.state = 0;
                return;
            case '\'':
                this.game.weatherType = this.getIntArg(line, 1);
                this.game.weatherCount = this.getIntArg(line, 2);
                return;
            case '(':
                return;
            case ')':
                return;
            case '*':
                GameScreen.bgmMuted = this.getBoolArg(line, 1);
                return;
            case '+':
                return;
            case ',':
                levelUpActor(getToken(line, 1), this.getIntArg(line, 2));
                return;
            case '-':
                reorderActors(this.getIntArg(line, 1));
                return;
            case '.':
                this.scrollCamera(this.getIntArg(line, 1), this.getIntArg(line, 2), this.getIntArg(line, 3));
                return;
            case '/':
                for(int i = 0; i < GameScreen.party.length; ++i) {
                    if (GameScreen.party[i] != null) {
                        GameScreen.party[i].resetStats();
                    }
                }

                return;
            case '0':
                DrawUtil.randomRange(this.getIntArg(line, 1), this.getIntArg(line, 2));
                return;
            case '1':
                this.game.tileMap.setBlockedFlag(this.getIntArg(line, 1), this.getIntArg(line, 2), this.getBoolArg(line, 3));
                return;
            case '2':
                return;
            case '3':
                return;
            case '4':
                return;
            case '5':
                if (GameScreen.bgMusic != null) {
                    GameScreen.bgMusic.close();
                    GameScreen.bgMusic = null;
                    return;
                }
                break;
            case '6':
                this.game.menuManager.exitGame(this.game);
                return;
            case '7':
                return;
            case '8':
                return;
            case '9':
                return;
            case '<':
                GameScreen.gameState = 19;
                this.spawnEnemies(line);
                return;
            case '=':
                setOverlay(this.parseHex(line, 1), this.getIntArg(line, 2));
                return;
            case '>':
                startZoom(this.parseHex(line, 1));
                return;
            case '?':
                this.giveItem(this.getIntArg(line, 1), this.getIntArg(line, 2), this.getBoolArg(line, 3));
                return;
            case '@':
                openShop();
                return;
            case 'A':
                setVolume(this.getIntArg(line, 1));
                return;
            case 'B':
                return;
            case 'C':
                this.showMessage(getToken(line, 1));
                return;
            case 'D':
                raiseSkill(getToken(line, 1), this.getIntArg(line, 2), this.getIntArg(line, 3));
                return;
            case 'E':
                setEquipment(getToken(line, 1), this.getIntArg(line, 2), this.getIntArg(line, 3), this.getIntArg(line, 4), this.getIntArg(line, 5));
                return;
            case 'F':
                switchToIdle();
                return;
            case 'G':
                setAllActorsActive(this.getBoolArg(line, 1));
                return;
            case 'H': {
                String target = getToken(line, 1);
                this.getIntArg(line, 2);
                logSkip(target);
                return;
            }
            case 'O':
                setFrameRate(this.getIntArg(line, 1));
                return;
            case 'P':
                this.getIntArg(line, 1);
                setMenuFlag();
                return;
            case 'Q':
                this.startFight(line);
                return;
            case 'R':
                this.showPayPrompt(this.getIntArg(line, 1), getToken(line, 2), getToken(line, 3));
                return;
            case 'S':
                setDebugMode(this.getBoolArg(line, 1));
                return;
            case 'T':
                setFlyModeEnabled(this.getBoolArg(line, 1));
                return;
            case 'U':
                this.returnToTitle();
                return;
            case 'V':
                this.game.drawBattleStart();
                break;
            default:
                break;
        }
    }
    private void returnToTitle() {

        this.game.loadImages();
    }
    private void startFight(String line) {
        GameScreen.bgmMuted = false;
        short[] enemies = DrawUtil.splitShorts(line.substring(1), ',');
        GameScreen.gameState = 15;
        this.game.fightScene.setEnemies(enemies);
    }
    private void setMenuFlag() {
        GameScreen.cutsceneMode = true;
        GameScreen.gameState = 60;
    }
    private static void setFrameRate(int fps) {
        GameScreen.normalFrameInterval = GameScreen.frameInterval;
        int interval;
        GameScreen.frameInterval = interval = 1000 / fps;
        if (interval == 10) {
            GameScreen.frameLimited = false;
            return;
        }
        GameScreen.frameLimited = true;
    }
    private static void switchToIdle() {
        GameScreen.gameState = 50;
    }
    private static int parseDirection(String direction) {
        int result = 1;
        if (direction.compareTo("u") != 0 && direction.compareTo("0") != 0) {
            if (direction.compareTo("r") != 0 && direction.compareTo("1") != 0) {
                if (direction.compareTo("l") != 0 && direction.compareTo("2") != 0) {
                    if (direction.compareTo("d") != 0 && direction.compareTo("3") != 0) {
                        if (direction.compareTo("4") == 0) {
                            result = 4;
                        } else if (direction.compareTo("5") == 0) {
                            result = 5;
                        } else if (direction.compareTo("6") == 0) {
                            result = 6;
                        } else if (direction.compareTo("7") == 0) {
                            result = 7;
                        } else if (direction.compareTo("8") == 0) {
                            result = 8;
                        }
                    } else {
                        result = 1;
                    }
                } else {
                    result = 2;
                }
            } else {
                result = 3;
            }
        } else {
            result = 0;
        }

        return result;
    }
    // "]" means >= and "[" means <=
    private static boolean evaluateCondition(String condition) {
        String[] operators = new String[]{"<", "=", ">", "!", "]", "["};
        int operator = 0;
        int position = 0;

        for(int i = 0; i < operators.length; ++i) {
            if ((position = condition.indexOf(operators[i])) >= 0) {
                operator = i;
                break;
            }
        }

        if (position < 0) {
            return false;
        }

        int left = getVariableValue(condition.substring(0, position));
        String rightText;
        int right = getVariableValue(rightText = condition.substring(position + 1, condition.length()));
        if (getVariableValue(rightText) == 0) {
            right = parseInt(condition.substring(position + 1, condition.length()));
        }

        switch(operator) {
            case 0:
                if (left < right) {
                    return true;
                }
                return false;
            case 1:
                if (left == right) {
                    return true;
                }
                return false;
            case 2:
                if (left > right) {
                    return true;
                }
                return false;
            case 3:
                if (left != right) {
                    return true;
                }
                return false;
            case 4:
                if (left >= right) {
                    return true;
                }
                return false;
            case 5:
                if (left <= right) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }
    private boolean evaluateExpression(String expression) {
        int andPos = expression.indexOf("&&");
        int orPos = expression.indexOf("||");
        String first = "";
        String second = "";
        if (andPos > 0) {
            first = expression.substring(0, andPos).trim();
            second = expression.substring(andPos + 2, expression.length()).trim();
        }

        if (orPos > 0) {
            first = expression.substring(0, orPos).trim();
            second = expression.substring(orPos + 2, expression.length()).trim();
        }

        if (andPos > 0) {
            if (evaluateCondition(first) && evaluateCondition(second)) {
                return true;
            }
            return false;
        }
        if (orPos > 0) {
            if (!evaluateCondition(first) && !evaluateCondition(second)) {
                return false;
            }

            return true;
        }

        return evaluateCondition(expression);
    }

    private static int findVariableIndex(String variable) {
        for(int i = 0; i < varCount; ++i) {
            try {
                if (varNames[i].toLowerCase().toString().compareTo(variable.toLowerCase()) != 0) {
                    continue;
                }

                return i;
            } catch (Exception e) {
            }
        }

        return -1;
    }
    private static int getVariableValue(String variable) {
        for(int i = 0; i < varCount; ++i) {
            if (varNames[i].toLowerCase().compareTo(variable.toLowerCase()) == 0) {
                return varValues[i];
            }
        }

        return 0;
    }
    private static int countArgs(String line) {
        int count = 0;
        char[] chars = line.toCharArray();

        for(int i = 0; i < chars.length; ++i) {
            if (chars[i] == ',' && i + 1 < chars.length) {
                ++count;
            }
        }

        return count + 1;
    }
    private static int power16(int base, int exponent) {
        int result = 1;

        for(int i = 0; i < exponent; ++i) {
            result <<= 4;
        }

        return result;
    }
    private static String getToken(String line, int index) {
        try {
            String body;
            if ((body = line.substring(1, line.length()).trim()).length() <= 0) {
                return null;
            } else {
                return getToken(body + ",", index, ",");
            }
        } catch (Exception e) {
            return null;
        }
    }
    private static String getToken(String text, int index, String separator) {
        if (index <= 0) {
            return null;
        } else {
            int start = 0;
            int end = 0;
            int i = 0;

            while(true) {
                if (i >= index) {
                    if (end == -1) {
                        return text.substring(start).trim();
                    }

                    return text.substring(start, end).trim();
                }

                if (i == 0) {
                    start = end;
                } else {
                    start = end + separator.length();
                }

                if (start >= text.length()) {
                    return null;
                }

                end = text.indexOf(separator, start);
                ++i;
            }
        }
    }
    private static int parseInt(String text) {
        try {
            return Integer.valueOf(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private final int parseHex(String line, int index) {
        try {
            char[] digits = getToken(line, 1).trim().toCharArray();
            int value = 0;

            for(int i = 0; i < digits.length; ++i) {
                char c = digits[i];
                int digit = 0;
                switch(c) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        digit = Integer.parseInt("" + c);
                        break;
                    case 'A':
                    case 'a':
                        digit = 10;
                        break;
                    case 'B':
                    case 'b':
                        digit = 11;
                        break;
                    case 'C':
                    case 'c':
                        digit = 12;
                        break;
                    case 'D':
                    case 'd':
                        digit = 13;
                        break;
                    case 'E':
                    case 'e':
                        digit = 14;
                        break;
                    case 'F':
                    case 'f':
                        digit = 15;
                        break;
                    default:
                        break;
                }

                value = value + digit * power16(16, digits.length - 1 - i);
            }
            return value;
        } catch (Exception e) {
            return 0;
        }
    }

    static  void setVariable(String variable,int value) {
        varValues[findVariableIndex(variable)] = value;
    }

    static  void setState(int value) {
        state = value;
    }

    final void syncMoney() {

        setVariable("money", ItemBag.getGold());
    }

    private void startScene(String sceneName) {
        MenuScreen.loadLoadingTip(this.game);
        MenuScreen.startLoading(this.game);
        GameScreen.gameState = 5;
        this.game.refresh();
        GameScreen.bgmMuted = false;
        if (GameScreen.player != null) {
            GameScreen.player.sceneMode = 1;
        }

        this.game.saveNameInput = sceneName;
        GameScreen.animTick = 0;
        GameScreen.messageDelay = 0;
        this.flagEntries.removeAllElements();
    }
    private void commitState() {
        if (this.restorePending) {
            this.restorePending = false;
            GameScreen.cameraX = this.game.savedCameraX;
            GameScreen.cameraY = this.game.savedCameraY;
            this.game.cameraBaseX = 0;
            this.game.cameraBaseY = 0;
            GameScreen.player.x = this.game.savedPlayerX;
            GameScreen.player.y = this.game.savedPlayerY;
            GameScreen.player.dir = this.game.savedPlayerDir;

            for(int i = 1; i < GameScreen.partyList.size(); ++i) {
                Actor member;
                (member = (Actor)GameScreen.partyList.elementAt(i)).x = GameScreen.player.x;
                member.y = GameScreen.player.y;
                member.dir = GameScreen.player.dir;
            }

            for(int i = 0; i < this.game.positionHistory.length; ++i) {
                this.game.positionHistory[i][0] = GameScreen.player.x;
                this.game.positionHistory[i][1] = GameScreen.player.y;
                this.game.positionHistory[i][2] = GameScreen.player.dir;
            }
        }

        GameScreen.animTick = 0;
        GameScreen.gameState = 18;
    }
    private void updateActorPositions(int tileX, int tileY, String direction, int offsetX, int offsetY) {
        for(int i = 0; i < GameScreen.partyList.size(); ++i) {
            Actor member = (Actor)GameScreen.partyList.elementAt(i);
            member.x = tileX * this.game.tileMap.tileWidth + offsetX;
            member.y = tileY * this.game.tileMap.tileHeight + offsetY;
            member.dir = (byte)parseDirection(direction);
            member.active = true;
        }

        for(int i = 0; i < this.game.positionHistory.length; ++i) {
            this.game.positionHistory[i][0] = GameScreen.player.x;
            this.game.positionHistory[i][1] = GameScreen.player.y;
            this.game.positionHistory[i][2] = GameScreen.player.dir;
        }

        this.refreshActorTables();
        this.game.tileMap.loaded = true;
    }

    private void setFlagValue(int key, int slot, String value) {
        boolean found = false;
        if (value == null) {
            value = "";
        }

        int i = 0;
        while(i < this.flagEntries.size()) {
            FlagEntry entry;
            if ((entry = (FlagEntry)this.flagEntries.elementAt(i)).code != key || entry.level != slot) {
                ++i;
                continue;
            }
            found = true;
            if (value.length() == 0) {
                this.flagEntries.removeElementAt(i);
            } else {
                entry.label = value;
            }
            break;
        }

        if (!found && value.length() > 0) {
            this.flagEntries.addElement(new FlagEntry(key, slot, value));
        }
    }

    public final String getFlagValue(int key, int slot) {
        for(int i = 0; i < this.flagEntries.size(); ++i) {
            FlagEntry entry;
            if ((entry = (FlagEntry)this.flagEntries.elementAt(i)).code == key && entry.level == slot) {
                return entry.label;
            }
        }

        return null;
    }

    private void say(String speaker, String text, boolean fightNow) {
        this.game.dialogIndex = 0;
        this.game.dialogPhase = 0;
        this.game.charIndex = 0;
        this.game.dialogDone = false;
        this.game.dialogTitle = speaker;
        GameScreen.dialogLines = GameScreen.splitText(text, 176);
        if (!fightNow) {
            GameScreen.gameState = 10;
        } else {
            GameScreen.gameState = 15;
        }
        state = 4;
    }

    private void scrollCamera(int x, int y, int time) {
        this.game.scrollDeltaX = x;
        this.game.scrollDeltaY = y;
        this.game.scrollStep = time;
        GameScreen.gameState = 23;


        state = 4;
    }
    private static int indexOfActor(String actorName, int which) {
        Vector list = GameScreen.sprites;
        if (which == 0) {
            list = GameScreen.partyList;
        }

        for(int i = 0; i < list.size(); ++i) {
            if (actorName.equals(((Actor)list.elementAt(i)).name)) {
                return i;
            }
        }
        return -1;
    }
    static Actor findActorByName(String actorName) {
        if (actorName == null) {
            return null;
        }
        for(int i = 0; i < GameScreen.sprites.size(); ++i) {
            if (((Actor)GameScreen.sprites.elementAt(i)).name.equals(actorName)) {
                return (Actor)GameScreen.sprites.elementAt(i);
            }
        }

        return null;
    }
    static Actor findActorById(int id) {
        if (id < 0) {
            return null;
        }
        for(int i = 0; i < GameScreen.sprites.size(); ++i) {
            if (((Actor)GameScreen.sprites.elementAt(i)).index == id) {
                return (Actor)GameScreen.sprites.elementAt(i);
            }
        }

        return null;
    }
    private void refreshActorTables() {
        this.game.partyLevels = null;
        this.game.partyLevels = new int[GameScreen.partyList.size()];
        this.game.heroNames = null;
        this.game.heroNames = new String[GameScreen.partyList.size()];

        for(int i = 0; i < GameScreen.partyList.size(); ++i) {
            if (i == 0) {
                this.game.partyLevels[i] = 0;
                this.game.heroNames[i] = null;
            } else {
                Actor member = (Actor)GameScreen.partyList.elementAt(i);
                this.game.partyLevels[i] = member.spriteId;
                this.game.heroNames[i] = member.name;
            }
        }

    }
    private void updateParty(String actorName, boolean join, boolean keepPositions) {
        if (this.game.heroNames != null) {
            for(int i = 0; i < this.game.heroNames.length; ++i) {
                if (this.game.heroNames[i] != null && indexOfActor(this.game.heroNames[i], 0) < 0) {
                    if (this.game.heroNames[i].equals("端木措")) {
                        GameScreen.partyList.addElement(new Actor(50));
                    }

                    if (this.game.heroNames[i].equals("蓝芷嫣")) {
                        GameScreen.partyList.addElement(new Actor(49));
                    }
                }
            }
        }

        if (join) {
            int spriteIndex;
            if ((spriteIndex = indexOfActor(actorName, 1)) < 0) {
                System.out.println("该npc不存在");
                return;
            }

            Actor member;
            (member = (Actor)GameScreen.sprites.elementAt(spriteIndex)).state = 0;
            GameScreen.partyList.addElement(member);
            GameScreen.addHero(actorName);
            ++GameScreen.partyCount;
        } else {
            System.out.println("离队");
            int partyIndex;
            if ((partyIndex = indexOfActor(actorName, 0)) < 0) {
                return;
            }

            GameScreen.partyList.removeElementAt(partyIndex);
            int spriteIndex = indexOfActor(actorName, 1);
            ((Actor)GameScreen.sprites.elementAt(spriteIndex)).state = 2;
            ((Actor)GameScreen.sprites.elementAt(spriteIndex)).hidden = false;
            GameScreen.removeHero(actorName);
            --GameScreen.partyCount;
        }

        this.refreshActorTables();
        if (!keepPositions) {
            for(int i = 1; i < GameScreen.partyList.size(); ++i) {
                Actor member;
                (member = (Actor)GameScreen.partyList.elementAt(i)).x = this.game.positionHistory[i << 2][0];
                member.y = this.game.positionHistory[i << 2][1];
                member.dir = (byte)this.game.positionHistory[i << 2][2];
            }
        }

    }

    private void reorderActors(int spriteId) {
        int size;
        int[] order = new int[size = GameScreen.partyList.size()];
        int leaderId = 0;

        for(int i = 0; i < size; ++i) {
            Actor member = (Actor)GameScreen.partyList.elementAt(i);
            if (i == 0) {
                leaderId = member.spriteId;
            } else if (member.spriteId == spriteId) {
                order[0] = member.spriteId;
                order[i] = leaderId;
            } else {
                order[i] = member.spriteId;
            }
        }

        GameScreen.partyList.removeAllElements();

        for(int i = 0; i < size; ++i) {
            for(int j = 0; j < GameScreen.sprites.size(); ++j) {
                Actor sprite = (Actor) GameScreen.sprites.elementAt(j);
                if (order[i] == sprite.spriteId) {
                    GameScreen.partyList.addElement(sprite);
                }
            }
        }

        this.refreshActorTables();
    }

    final void showDialog(String text,int mode, boolean centered,boolean cancelable, byte style) {
            GameScreen.pendingAction = style;
            this.game.waitLimit = mode;
            this.game.dialogIndex = 0;
            this.game.clearBackground = cancelable;
            GameScreen.menuItems = GameScreen.splitText(text, 200);
            GameScreen.dialog = new TextBox(GameScreen.menuItems, 8, (320 - GameScreen.menuItems.length * 17) / 2, GameScreen.menuItems.length, 1, GameScreen.areaRight - 32);
            if (mode == 0) {
                GameScreen.dialog.showArrow = true;
            }

            GameScreen.dialog.showBorder = centered;
            GameScreen.dialog.showFrame = true;
            TextBox box;
            (box = GameScreen.dialog).originY = GameScreen.areaTop + (GameScreen.areaBottom - box.getHeight()) / 2;
            (box = GameScreen.dialog).originX = GameScreen.areaLeft + (GameScreen.areaRight - box.cellWidth * box.columns) / 2;
            GameScreen.gameState = 11;
            state = 4;
    }
    private void configureSprite(Actor actor, int mode,int steps,boolean solid) {
        actor.moveDir = (byte)mode;
        actor.moveStep = 0;
        actor.moveCount = steps * this.game.tileMap.tileWidth / 5;
        actor.moving = true;
        actor.mirrored = solid;
        state = 4;

    }

    private static void removeActorsNamed(String actorName) {
        remove:
        for(int i = 1; i < GameScreen.sprites.size(); ++i) {
            Actor actor;
            if ((actor = (Actor)GameScreen.sprites.elementAt(i)).name.equals(actorName)) {
                actor.active = false;
                actor.state = 7;
                actor.state = 5;
                GameScreen.sprites.removeElementAt(i--);
                actor.active = false;
                // keep the sprite image while another actor still uses it
                for(int j = 1; j < GameScreen.sprites.size(); ++j) {
                    Actor other = (Actor)GameScreen.sprites.elementAt(j);
                    if (actor.spriteId == other.spriteId) {
                        continue remove;
                    }
                }

                GameScreen.imageCache.remove(Actor.spriteNames[actor.spriteId]);
                actor.dispose();
                GameScreen.imageCache.clear();
            }
        }

    }

    private Actor createActor(int slot,int typeId,String direction,int x,int y, String tag) {
        state = 4;
        Actor actor = new Actor(typeId);
        if (direction.equals("u")) {
            actor.dir = 0;
        } else if (direction.equals("d")) {
            actor.dir = 1;
        } else if (direction.equals("l")) {
            actor.dir = 2;
        } else if (direction.equals("r")) {
            actor.dir = 3;
        }

        actor.name = Actor.actorNames[typeId];
        actor.x = x;
        actor.y = y;
        actor.script = tag;

        if(actor.state == 1 || actor.state == 6) {
            actor.walkStartX = actor.x;
            actor.walkStartY = actor.y;
        }

        if(actor.state == 6) {
            actor.idleLimit = 20;
        }

        if(restorePending && actor.overlaps(this.game.savedPlayerX, this.game.savedPlayerY, 0, 0)) {
            actor.y += this.game.tileMap.tileHeight;
            if(!this.game.canMove(actor)) {
                actor.y -= this.game.tileMap.tileHeight << 1;
            }
            if(!this.game.canMove(actor)) {
                actor.x += this.game.tileMap.tileWidth;
            }
            if(!this.game.canMove(actor)) {
                actor.x -= this.game.tileMap.tileWidth << 1;
            }
        }
        GameScreen.sprites.addElement(actor);
        actor.index = GameScreen.sprites.size() - 1;
        if(actor.state == 0) {
            GameScreen.partyList.addElement(actor);
        }

        state = 3;

        return actor;
    }

    private void spawnEnemies(String line) {
        parsedArgs = new Vector();

        for(int i = 0; i < countArgs(line); ++i) {
            parsedArgs.addElement(getToken(line, i + 1));
        }

        int typeId;
        switch(Integer.parseInt((String)parsedArgs.elementAt(1))) {
            case 0:
            case 1:
                typeId = 38;
                break;
            default:
                typeId = Integer.parseInt((String)parsedArgs.elementAt(1));
                break;
        }

        (GameScreen.activeDialog = new Actor(typeId)).turn(0);
    }
    private void giveItem(int itemId,int count,boolean withText) {

        ItemBag.addItem((short)itemId, (short)count);
        if (withText) {
            this.showDialog(ItemBag.nameOf(itemId), 1000, true, false, (byte)0);
        }
    }

    private void setOverlay(int color,int time) {
        this.game.overlayColor = color;
        this.game.overlayTime = time;
    }
    private void startZoom(int color) {
        this.game.overlayColor = color;
        this.game.zoomX = 0;
        this.game.zoomY = 0;
        this.game.zoomW = 0;
        this.game.zoomH = 0;
        GameScreen.gameState = 24;
    }
    private static void openShop() {
        MenuScreen.prepareOverlay(240, 80, -1442840576);
        MenuScreen.resetAllState();
        GameScreen.gameState = 7;
    }
    public final void selectOption(int index) {
        this.showMessage(this.dialogLines[index]);
    }
    private void showMessage(String text) {
        GameScreen.dialogLines = GameScreen.splitText(text, 200);
        GameScreen.dialog = new TextBox(GameScreen.dialogLines, 8, (320 - GameScreen.dialogLines.length * 17) / 2, GameScreen.dialogLines.length, 1, GameScreen.areaRight - 32);
        this.game.fadingOut = true;
        GameScreen.dialog.showArrow = true;
        GameScreen.gameState = 12;
    }
    private static void setVolume(int volume) {
        Config.volume = volume;
    }
    private static void playMusic(int music) {
        GameScreen.playMusic((byte) music);

    }
    private static  void setSceneState(int sceneState) {
        GameScreen.setShake(sceneState);
    }

    private int getIntArg(String line,int index) {
        try {
            String token;
            if (findVariableIndex(token = getToken(line, index).trim()) >= 0) {
                return getVariableValue(token);
            }
            return parseInt(getToken(line, index));
        } catch(Exception e) {
            return 0;
        }
    }

    private boolean getBoolArg(String line,int index) {
        try {
            if (getToken(line, index).toLowerCase().compareTo("true") != 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }
    private static void setDebugMode(boolean enabled) {
        GameScreen.debugMode = enabled;
    }
    private static void setFlyModeEnabled(boolean enabled) {
        GameScreen.flyModeEnabled = enabled;
    }
    private static void setEquipment(String actorName, int stat0, int stat1, int stat2, int stat3) {
        for(int i = 0; i < GameScreen.party.length; ++i) {
            if (GameScreen.party[i] != null && GameScreen.party[i].spriteName.equals(actorName)) {
                GameScreen.party[i].equipIndices[0] = (short)stat0;
                GameScreen.party[i].equipIndices[1] = (short)stat1;
                GameScreen.party[i].equipIndices[2] = (short)stat2;
                GameScreen.party[i].equipIndices[3] = (short)stat3;
            }
        }

    }
    private static void levelUpActor(String actorName, int targetLevel) {
        for(int i = 0; i < GameScreen.party.length; ++i) {
            if (GameScreen.party[i] != null) {
                // without a target level the first party member's level is used
                int levels = (targetLevel > 0 ? targetLevel : GameScreen.party[0].getLevel()) - GameScreen.party[i].getLevel();
                if (GameScreen.party[i].spriteName.equals(actorName)) {
                    int heroIndex = 0;
                    if (actorName.equals("亦惊虹")) {
                        heroIndex = 0;
                    } else if (actorName.equals("端木措")) {
                        heroIndex = 1;
                    } else if (actorName.equals("蓝芷嫣")) {
                        heroIndex = 2;
                    } else {
                        System.out.println("非主角  提升");
                    }

                    for(int j = 0; j < levels; ++j) {
                        GameScreen.party[i].levelUp(heroIndex);
                    }

                    GameScreen.party[i].experience = GameScreen.party[i].experienceForNextLevel();
                }
            }
        }

    }
    private static void logSkip(String actorName) {
        for(int i = 0; i < GameScreen.party.length; ++i) {
            if (GameScreen.party[i] != null && GameScreen.party[i].spriteName.equals(actorName)) {
                System.out.println("pingbi");
            }
        }

    }
    private static void setAllActorsActive(boolean active) {
        for(int i = 0; i < GameScreen.partyList.size(); ++i) {
            Actor member;
            if ((member = (Actor)GameScreen.partyList.elementAt(i)) != null) {
                member.active = active;
            }
        }

    }
    private static void raiseSkill(String actorName, int skillId, int level) {
        for(int i = 0; i < GameScreen.party.length; ++i) {
            if (GameScreen.party[i] != null && GameScreen.party[i].spriteName.equals(actorName)) {
                for(int j = 0; j < GameScreen.party[i].skills.length; ++j) {
                    if (GameScreen.party[i].skills[j][0] == skillId && GameScreen.party[i].skills[j][1] < level) {
                        GameScreen.party[i].skills[j][1] = (short)level;
                    }
                }
            }
        }

    }
    private void showPayPrompt(int cost, String first, String second) {
        GameScreen.flightCost = cost;
        this.dialogLines[0] = first;
        this.dialogLines[1] = second;
        MenuScreen.prepareOverlay(240, 80, -1442840576);
        GameScreen.gameState = 8;
    }
    static int state;
    private int lineIndex;
    static Vector scriptLines;
    public static Vector parsedArgs = null;
    private GameScreen game;
}
