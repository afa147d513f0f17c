textQ welcome;
text "d2closed";
screen start = (welcome);
block main = (start);
