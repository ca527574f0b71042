/*
 * Runs a keyword search window over a word list kept on a Blackboard. Every setting, message and
 * result callback is looked up under the search name plus a suffix such as ".maxHits" or
 * ".processHit". Each text change goes through tokenize, updateHints and updateCounts: the query
 * is split into lowercase words, and each word is matched against the word list by exact, prefix
 * or edit-distance similarity. Per-URL scores build up in hits, and clickable completion hints are
 * offered for the word still being typed. Running a search reports URLs to the blackboard in
 * descending total score. The window is built on the first show, but setText can score text before
 * any UI exists.
 */
package com.brivorio.meson.search;

import com.brivorio.meson.Blackboard;
import com.brivorio.meson.FastHashtable;
import com.brivorio.meson.FastVector;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.StringTokenizer;

public final class MesonSearch
   implements WindowListener, ActionListener, TextListener, MouseListener {
   public Blackboard blackboard;
   public String searchName;
   public Frame frame;
   public TextField textField;
   public Label messageLabel;
   public Panel hintPanel;
   public Button searchButton;
   public Button closeButton;
   /**
    * Lowercased query tokens from the last tokenize; a token's index is also its slot in each hits
    * score array.
    */
   public FastVector words = new FastVector(8, 8);
   /**
    * True when the query text does not end in a delimiter, meaning its last token is still being
    * typed; only then are completion hints offered for it.
    */
   public boolean partialWord;
   /**
    * Maps each URL from the word list to a double[] holding one best score per query word; after
    * updateHints, slot 0 holds the URL's summed total, which runSearch and updateCounts read.
    */
   public FastHashtable hits = new FastHashtable((1 << 16) + 1);
   /**
    * The total a URL gets when every query word matches exactly (exactWeight times word count),
    * e.g. 3.0 for two words at weight 1.5; runSearch starts its descending scan here.
    */
   public double exactTotal = 0.0;
   /**
    * The total when every word matches only by prefix; updateCounts counts totals above it as
    * close hits.
    */
   public double startsWithTotal = 0.0;
   public StringBuffer scratchBuffer = new StringBuffer(128);
   public Font labelFont = new Font("SansSerif", Font.PLAIN, 13);
   public Font hintFont = new Font("SansSerif", Font.BOLD, 12);
   public Cursor hintCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
   public Color textColor = new Color(0x444444);
   public Color highlightColor = new Color(0xAAAAAA);
   /**
    * Query text last scored; it comes from setText before the window exists and from the field
    * afterwards.
    */
   public String text = "";

   public MesonSearch(
      Blackboard blackboard,
      String searchName) {
      this.blackboard = blackboard;

      this.searchName = searchName;
   }

   /**
    * Empty canvases pad the north, west and east edges, the text field sits on top, the help label
    * and hint row fill the centre, and the two buttons sit at the bottom. This object listens to
    * the frame, field and buttons, so all their events reach the handlers below. Label texts stay
    * blank here until update fills them.
    */
   private final void buildUi() {
      frame = new Frame();
      textField = new TextField();
      messageLabel = new Label();
      hintPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 2));
      searchButton = new Button("Search");
      closeButton = new Button("Close");

      frame.addWindowListener(this);

      textField.addTextListener(this);
      textField.addActionListener(this);

      searchButton.addActionListener(this);
      closeButton.addActionListener(this);
      
      frame.setLayout(new BorderLayout(10, 10));
      frame.add("North", new Canvas());
      frame.add("West", new Canvas());
      frame.add("East", new Canvas());
      
      Panel framePanel;
      frame.add("Center", framePanel = new Panel());
      frame.setBackground(new Color(0xECE9D8));

      framePanel.setLayout(new BorderLayout(5, 5));
      framePanel.add("North", textField);
      framePanel.add("West", new Canvas());
      
      Panel centerPanel;
      framePanel.add("Center", centerPanel = new Panel());
      centerPanel.setLayout(new BorderLayout());
      centerPanel.add("North", messageLabel);
      messageLabel.setFont(labelFont);
      centerPanel.add("Center", hintPanel);

      Panel southPanel;
      framePanel.add("South", southPanel = new Panel());
      southPanel.add(searchButton);
      southPanel.add(closeButton);

      frame.pack();
   }

   /**
    * The component name carries the hint word so mousePressed can read it back from the event
    * source; this object also handles the hover highlighting.
    */
   private final Label createHintLabel(String text) {
      Label hintLabel;
      
      hintLabel = new Label(text, Label.CENTER);
      hintLabel.addMouseListener(this);
      hintLabel.setName(text);
      hintLabel.setFont(hintFont);
      hintLabel.setCursor(hintCursor);
      hintLabel.setForeground(textColor);
      return hintLabel;
   }

   /**
    * Does nothing before the window exists; show calls it right after building, so texts set
    * earlier are applied then. Each text is read fresh from the blackboard, so calling it again
    * after those globals change relabels the window.
    */
   public void update() {
      if (frame == null) {
         return;
      }
      
      frame.setTitle((String)
         blackboard.getGlobal(searchName + ".titleMessage", String.class));
      messageLabel.setText((String)
         blackboard.getGlobal(searchName + ".helpMessage", String.class));
      messageLabel.invalidate();
      searchButton.setLabel((String)
         blackboard.getGlobal(searchName + ".searchMessage", String.class));
      searchButton.invalidate();
      closeButton.setLabel((String)
         blackboard.getGlobal(searchName + ".closeMessage", String.class));
      closeButton.invalidate();
      frame.validate();
   }

   public void show(
      int width,
      int height) {
      if (frame == null) {
         buildUi();
         update();
      }
      
      if (!frame.isVisible()) {
         Insets frameInsets;
         // width and height are the wanted content size; the frame's insets (available because
         // pack in buildUi made it displayable) are added so the border does not eat into it.
         frameInsets = frame.getInsets();
         width += frameInsets.left + frameInsets.right;
         height += frameInsets.top + frameInsets.bottom;
         
         Dimension screenDimension;
         screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
         // Centres on screen, clamped at 0 so an oversized window starts at the edge rather than
         // off-screen; e.g. a 1200-wide frame on a 1024-wide screen gets x = max(0, -88) = 0.
         frame.setLocation(
            Math.max(0, (screenDimension.width - width) / 2),
            Math.max(0, (screenDimension.height - height) / 2));
         frame.setSize(width, height);
         
         frame.setVisible(true);
      }
      else {
         // Already showing: size and position stay as they are.
         frame.setVisible(true);
      }
      textField.requestFocus();
   }

   public void rerun() {
      runSearch();
   }

   /**
    * Before the window exists the text is scored directly, so the hint and count globals are
    * ready; afterwards it goes into the field, and textValueChanged scores the field's contents.
    */
   public void setText(String text) {
      if (frame == null) {
         this.text = text;
         tokenize();
         updateHints();
         updateCounts();
      }
      else {
         this.textField.setText(text);
      }
   }

   /**
    * Reports hits in bands of equal total, highest first. Each pass over hits sends every URL
    * whose total equals maximumScore and records the largest total below it, which becomes the
    * next band. Example with totals 3.0, 2.0, 2.0 and 0.5: the passes report 3.0, then both 2.0s,
    * then 0.5, then stop. Each distinct score costs one full pass over hits.
    */
   private final void runSearch() {
      double maximumScore;
      // A URL totalling above this starting value is never reported, since only totals below the
      // current band can become the next one.
      maximumScore = exactTotal;
      
      int hitLimit;
      // maxHits is read as a Double and truncated; reporting stops as soon as this many hits have
      // been sent.
      hitLimit = ((Double)blackboard.getGlobal(searchName + ".maxHits", Double.class)).
         intValue();
      
      // The newSearch, processHit (with the URL key) and searchDone blackboard calls bracket the
      // results.
      blackboard.invoke(searchName + ".newSearch", "");
      mainloop: do {
         double nextScore;
         nextScore = -1.;
         
         for (long i = hits.iterator(); i != -1L; i = hits.advance(i)) {
            double score;
            score = ((double[])hits.getValue(i))[0];
            if (score == maximumScore) {
               blackboard.invoke(searchName + ".processHit", hits.getKey(i));
               
               hitLimit--;
               if (hitLimit == 0) {
                  break mainloop;
               }
            }
            else {
               if (score < maximumScore) {
                  if (score > nextScore) {
                     nextScore = score;
                  }
               }
            }
         }
         
         // -1 survives only when no total lies below the current band, so every band has been
         // reported.
         if (nextScore == -1.) {
            break mainloop;
         }
         
         maximumScore = nextScore;
         continue mainloop;
      } while(true);
      
      blackboard.invoke(searchName + ".searchDone", "");
   }

   /**
    * Hiding keeps the frame and its state for the next show, and the ".closed" callback informs
    * the blackboard; before the window exists nothing is invoked.
    */
   private final void closeWindow() {
      if (frame == null) {
         return;
      }
      
      frame.setVisible(false);
      blackboard.invoke(searchName + ".closed", "");
   }

   /**
    * Replaces the last query word with the chosen hint and keeps the earlier words in their
    * lowercase tokenized form, joined by single spaces; e.g. words ["red", "ap"] and hint "apple"
    * give "red apple ".
    */
   private final void completeWith(String value) {
      StringBuffer sb;
      sb = new StringBuffer(64);
      
      for (int i = 0; i < words.size() - 1; i++) {
         sb.append((String)words.get(i)).append(' ');
      }
      
      // The trailing space makes tokenize see a finished word, so partialWord turns false and no
      // hints show until typing resumes.
      sb.append(value).append(' ');
      textField.setText(sb.toString());
      textField.setCaretPosition(sb.length());
   }

   private final void setHighlighted(
      java.awt.Component component,
      boolean highlight) {
      component.setForeground(highlight ? highlightColor : textColor);
   }

   /**
    * Splits the lowercased text on space, hyphen, slash, comma and tab, dropping empty tokens;
    * e.g. "Red-Apple, " gives ["red", "apple"], with partialWord false because the text ends in a
    * delimiter.
    */
   private final void tokenize() {
      String newText;
      newText = text.toLowerCase();
      
      words.clear();
      // On empty text the words are cleared and partialWord keeps its previous value.
      if (newText.length() == 0) {
         return;
      }
      
      String delimiters;
      delimiters = " -/,\t";
      
      StringTokenizer tokenizer;
      tokenizer = new StringTokenizer(newText, delimiters, false);
      
      while (tokenizer.hasMoreTokens()) {
         words.add(tokenizer.nextToken());
      }
      
      char lastChar;
      lastChar = newText.charAt(newText.length() - 1);
      partialWord = delimiters.indexOf(lastChar) == -1;
   }

   /**
    * word is a word-list entry: element 0 is the word itself and each later element is a URL. Each
    * URL's slot for query word offset keeps the highest weight seen, so several matching rules for
    * one query word count once, at their best.
    */
   private final void addScore(
      FastVector word,
      int offset,
      double score) {
      for (int j = 1; j < word.size(); j++) {
         String url;
         url = (String)word.get(j);
         
         double[] scores;
         scores = (double[])hits.get(url);
         
         if (scores == null) {
            // Arrays are sized to the current word count; updateHints clears hits first, so no
            // array outlives a change in word count.
            scores = new double[words.size()];
            hits.put(url, scores);
         }
         
         if (score > scores[offset]) {
            scores[offset] = score;
         }
      }
   }

   // Edit-distance table reused between calls; only the first 11 characters
   // of each word are compared. Row 0 and column 0 hold the base distances.
   public int[][] distanceMatrix = new int[12][12];

   /**
    * Levenshtein edit distance between the first 11 characters of each word, returned as a
    * percentage of the longer clipped length, so lower means more alike; e.g. "colour" vs "color"
    * takes one deletion, giving 100 * 1 / 6 = 16.
    */
   private final int similarityPercent(
      String w0,
      String w1) {
      int[][] d;
      d = distanceMatrix;

      int n;
      n = w0.length();
      // Clipping to d.length - 1 keeps every index inside the reused 12 by 12 table.
      if (n >= d.length) {
         n = d.length - 1;
      }

      int m;
      m = w1.length();
      if (m >= d.length) {
         m = d.length - 1;
      }

      for (int i = 0; i <= n; i++) {
         d[i][0] = i;
      }

      for (int j = 0; j <= m; j++) {
         d[0][j] = j;
      }

      for (int i = 1; i <= n; i++) {
         for (int j = 1; j <= m; j++) {
            int c0, c1, c2;
            c0 = d[i - 1][j] + 1;
            c1 = d[i][j - 1] + 1;
            c2 = d[i - 1][j - 1];
            if (w0.charAt(i - 1) != w1.charAt(j - 1)) {
               c2++;
            }

            // Takes the cheapest of deletion, insertion, and substitution-or-match.
            d[i][j] = (c0 < c1) ? ((c0 < c2) ? c0 : c2) : ((c1 < c2) ? c1 : c2);
         }
      }

      // Integer division truncates, e.g. 2 edits over 7 characters gives 28.
      return 100 * d[n][m] / (n > m ? n : m);
   }

   /**
    * Rebuilds hits, totals and the hint list from words. For each query word, every entry whose
    * name starts with it scores exactWeight on a full match or startsWithWeight on a prefix. A
    * word with no prefix match falls back to similarity: every entry under 34 percent scores
    * similarWeight, or else the single closest entry does. The hint list is published under
    * ".hintList" even when empty.
    */
   private final void updateHints() {
      double exactWeight;
      exactWeight = ((Double)blackboard.getGlobal(searchName + ".exactWeight", Double.class)).
         doubleValue();
      
      double startsWithWeight;
      startsWithWeight = ((Double)blackboard.getGlobal(searchName + ".startsWithWeight", Double.class)).
         doubleValue();
      
      double similarWeight;
      similarWeight = ((Double)blackboard.getGlobal(searchName + ".similarWeight", Double.class)).
         doubleValue();
      
      FastVector wordList;
      wordList = (FastVector)blackboard.getGlobal(searchName + ".wordList", FastVector.class);

      FastVector hintList;
      hintList = new FastVector(8, 8);

      hits.clear();
      if (hintPanel != null) {
         hintPanel.removeAll();
      }
      
      // Set before the early return so runSearch and updateCounts see totals for the current word
      // count, 0 when there are no words.
      exactTotal = exactWeight * words.size();
      startsWithTotal = startsWithWeight * words.size();

      if (wordList.size() < 1 || words.size() == 0) {
         blackboard.setGlobal(searchName + ".hintList", hintList);
         return;
      }
      
      for (int i = 0; i < words.size(); i++) {
         String word;
         word = (String)words.get(i);
         
         boolean addHints;
         // Hints come only from the last word, and only while it is being typed.
         addHints = partialWord && (i == words.size() - 1);
         
         boolean matched;
         matched = false;
         
         for (int j = 0; j < wordList.size(); j++) {
            FastVector wordItem;
            wordItem = (FastVector)wordList.get(j);
            
            String wordItemName;
            wordItemName = (String)wordItem.get(0);
            
            if (wordItemName.startsWith(word)) {
               matched = true;
               
               if (wordItemName.length() == word.length()) {
                  addScore(wordItem, i, exactWeight);
               }
               else {
                  addScore(wordItem, i, startsWithWeight);
               }
               
               if (addHints) {
                  // Prefix hints are capped at 10; once the cap is reached, addHints goes false
                  // and the rest of the list is only scored.
                  if (hintList.size() < 10) {
                     if (hintPanel != null) {
                        hintPanel.add(createHintLabel(wordItemName));
                     }
                     hintList.add(wordItemName);
                  }
                  else {
                     addHints = false;
                  }
               }
            }
         }

         // The fuzzy fallback runs only when no entry has this word as a prefix, and its similar
         // hints are not capped.
         if (!matched) {
            int bestMatchScore;
            bestMatchScore = 9999;
            
            FastVector bestMatch;
            bestMatch = null;
            
            int bestMatchOffset;
            bestMatchOffset = -1;
            
            for (int j = 0; j < wordList.size(); j++) {
               FastVector wordItem;
               wordItem = (FastVector)wordList.get(j);
               
               String wordItemName;
               wordItemName = (String)wordItem.get(0);
               
               int score;
               score = similarityPercent(wordItemName, word);
               // For example, "aple" vs "apple" gives 100 * 1 / 5 = 20, which counts as similar.
               if (score < 34) {
                  addScore(wordItem, i, similarWeight);
                  
                  if (addHints) {
                     if (hintPanel != null) {
                        hintPanel.add(createHintLabel(wordItemName));
                     }
                     hintList.add(wordItemName);
                  }
                  matched = true;
               }
               else {
                  // Tracks the closest entry only while none has scored under 34 percent.
                  if (!matched && score < bestMatchScore) {
                     bestMatchScore = score;
                     bestMatchOffset = i;
                     bestMatch = wordItem;
                  }
               }
            }

            // With a non-empty word list some entry is always closest, so even a badly misspelled
            // word scores one entry's URLs.
            if (!matched && bestMatch != null) {
               addScore(bestMatch, bestMatchOffset, similarWeight);

               if (addHints) {
                  String name;
                  name = (String)bestMatch.get(0);
                  
                  if (hintPanel != null) {
                     hintPanel.add(createHintLabel(name));
                  }
                  hintList.add(name);
               }
            }
         }
      }
      
      // Collapses each URL's per-word scores into slot 0, e.g. [1.0, 0.5] becomes [1.5, 0.5]; the
      // sum reads slot 0 before overwriting it.
      for (long i = hits.iterator(); i != -1L; i = hits.advance(i)) {
         double[] scores;
         scores = (double[])hits.getValue(i);
         
         double score;
         score = 0;
         
         for (int j = 0; j < scores.length; j++) {
            score += scores[j];
         }
         
         scores[0] = score;
      }
      if (hintPanel != null) {
         hintPanel.validate();
      }

      blackboard.setGlobal(searchName + ".hintList", hintList);
   }

   /**
    * Publishes, as strings, how many URLs have a positive total and how many of those exceed
    * startsWithTotal.
    */
   private final void updateCounts() {
      int closeCount;
      closeCount = 0;
      
      int totalCount;
      totalCount = 0;
      
      for (long i = hits.iterator(); i != -1L; i = hits.advance(i)) {
         double[] scores;
         scores = (double[])hits.getValue(i);
         
         if (scores[0] > 0.) {
            totalCount++;
            
            // E.g. two words with startsWithWeight 1.0 give startsWithTotal 2.0: a total of 2.0
            // from two prefix matches is not close, but 3.0 is.
            if (scores[0] > startsWithTotal) {
               closeCount++;
            }
         }
      }

      blackboard.setGlobal(searchName + ".closeCount", Integer.toString(closeCount));
      blackboard.setGlobal(searchName + ".totalCount", Integer.toString(totalCount));
   }

   public void windowActivated(
      WindowEvent event) {
   }

   public void windowClosed(
      WindowEvent event) {
   }

   /**
    * The title-bar close hides the window just as the Close button does.
    */
   public void windowClosing(
      WindowEvent event) {
      closeWindow();
   }

   public void windowDeactivated(
      WindowEvent event) {
   }

   public void windowDeiconified(
      WindowEvent event) {
   }

   public void windowIconified(
      WindowEvent event) {
   }

   public void windowOpened(
      WindowEvent event) {
   }

   public void mouseClicked(
      MouseEvent event) {
   }

   /**
    * Hint labels are the only components this object receives mouse events from, so the source is
    * always one of them.
    */
   public void mouseEntered(
      MouseEvent event) {
      setHighlighted((java.awt.Component)event.getSource(), true);
   }

   public void mouseExited(
      MouseEvent event) {
      setHighlighted((java.awt.Component)event.getSource(), false);
   }

   /**
    * Completes on press rather than click, using the word stored in the label's name.
    */
   public void mousePressed(
      MouseEvent event) {
      completeWith(((java.awt.Component)event.getSource()).getName());
   }

   public void mouseReleased(
      MouseEvent event) {
   }

   /**
    * Enter in the field and the Search button both run the search.
    */
   public void actionPerformed(
      ActionEvent event) {
      if (event.getSource() == searchButton || event.getSource() == textField) {
         runSearch();
      }
      else {
         if (event.getSource() == closeButton) {
            closeWindow();
         }
      }
   }

   /**
    * Each edit rescores the whole query from scratch.
    */
   public void textValueChanged(
      TextEvent event) {
      text = this.textField.getText();
      tokenize();
      updateHints();
      updateCounts();
   }

}
