// Dealer survey: a datalist to pick the model from, and per finished case a row in a database table, an info mail
// and a count in a quota. The script check stores the datalist (datalists/models.json) for readfromdatalist.

dataWriteCondition = _finished eq 1;
quotaWriteCondition = _finished eq 1;
databaseConnection visits = ("dealer", "visits", (model buy));
mailbox office = ("localhost:3025", "survey@dealer.example", "secret");
infoMailbox = office;
setText (_infomailrecipient, "office@dealer.example");
setText (_infomailsubject, "Dealer survey: a case was finished");
setText (_infomail, "A respondent finished the dealer survey.");

numQ model;
text "Which model do you drive?";
datalist "{\"source\": \"models.csv\"}";

singleQ buy;
text "Do you plan to buy a new car this year?";
labels = (1 "yes", 2 "no");

quotaVar buyers = buy eq 1;

screen car = (model buy);
screen finish = ();
text "Thank you!";

block main = (car finish);
