// Sample survey: a question of every type on screens, and one statement of each command family.
// A statement ends with ";", "//" starts a comment, and command words may be written in any case.

missingText = "Please answer this question.";
surveyClosedMsg = "The sample survey is closed at the moment.";
dataWriteCondition = _finished eq 1;
quotaWriteCondition = _finished eq 1;
openNumFormat carfmt = 1 2 0 0 0 20 "Please enter a number from 0 to 20.";
textElement thanks = "Thank you for taking part!";
textElement carnote;
compute carcount = 0;
array scores [3];
actionBlock resetcount = { carcount = 0; };

textQ intro;
text "Welcome to the sample survey about cars.";

singleQ car;
text "Do you own a car?";
labels = (1 "yes", 2 "no");

setFilter owners = car eq 1;
numQ cars;
text "How many cars do you own?";
format carfmt;
assert cars ge 1 error "Please enter at least one car.";
continueActionBlock = { carcount = cars; if (cars gt 2) { carnote = "That is a fleet!"; } else { carnote = ""; } };
endFilter owners;

multiQ brands;
text "Which car brands do you know?";
labels = (1 "Audi", 2 "Fiat", 3 "Volvo");

singleGridQ rating;
text "How do you rate these brands?";
gridItems = (1 "Audi", 2 "Fiat", 3 "Volvo");
gridLabels = (1 "good", 2 "average", 3 "bad");

multiGridQ usage;
text "What do you use these brands for?";
gridItems = (1 "Audi", 2 "Fiat", 3 "Volvo");
gridLabels = (1 "work", 2 "leisure");
nomissing: false;

openQ comment;
text "What do you like about your car?";

passwdQ pin;
text "Please choose a PIN for a later visit.";
nomissing: false;

uploadQ photo;
text "You may upload a photo of your car.";
extensions = "jpg png";
maxFileSize = 2048;
nomissing: false;

quotaVar carowners = car eq 1;
quotaGroup owners = (carowners);

screen welcome = (intro);
title "Welcome";
screen owner = (car);
screen count = (cars);
screen known = (brands rating usage);
text "You own #{carcount} car(s). #{carnote}";
screen remarks = (comment pin photo);
screen finish = ();
text "#{thanks}";

block ownerblock = (owner count);
block main = (welcome ownerblock known remarks finish);
